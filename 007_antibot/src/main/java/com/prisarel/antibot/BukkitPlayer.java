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
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitPlayer
implements AntiBotPlayer_v2 {
    // Seed passed to every string call site of this class.
    private static final long STRING_KEY = Long.reverse(-3626261024672552973L);
    protected final Player player;
    static final Map<Player, BukkitPlayer> playerCache;
    private static final Class<?> spigotClass;
    protected SettingsProvider messageSender;
    private static String[] decryptedStrings;
    protected final BukkitBootstrap core;
    protected final Server server;
    private static String[] encryptedStrings;
    private static Method spigotMethod;
    private static long tableKeySeed;
    private static final Field pingField;
    protected final UUID sessionId = UUID.randomUUID();
    private static Method spigotSendMessage;
    private static Method adventureSendMessage;
    private static final Field localeField;
    private static final Class<?> componentClass;

    static {
        decryptedStrings = new String[23];
        encryptedStrings = new String[23];
        initStringTable();
        Field field;
        if (Reflection.playerClass != null) {
            field = ReflectionHelper.findField(Reflection.playerClass, new String[]{pingFieldName(14, STRING_KEY)});
        } else {
            field = null;
        }
        pingField = field;
        Field field2;
        if (Reflection.playerClass != null) {
            field2 = ReflectionHelper.findField(Reflection.playerClass, new String[]{localeFieldName(15, STRING_KEY)});
        } else {
            field2 = null;
        }
        localeField = field2;
        spigotClass = ReflectionUtils.findClass(spigotClassName(16, STRING_KEY), new String[0]);
        if (spigotClass != null) {
            spigotMethod = ReflectionHelper.findDeclaredMethod(Player.class, spigotMethodName(17, STRING_KEY), new Class[0]);
            Class<?> baseComponentClass = ReflectionUtils.findClass(baseComponentClassName(18, STRING_KEY), new String[0]);
            if (baseComponentClass != null) {
                spigotSendMessage = ReflectionHelper.findDeclaredMethod(spigotClass, spigotSendMessageName(19, STRING_KEY),
                        new Class[]{baseComponentClass});
            }
        }
        componentClass = ReflectionUtils.findClass(componentClassName(20, STRING_KEY), new String[0]);
        Class<?> audienceClass = ReflectionUtils.findClass(audienceClassName(21, STRING_KEY), new String[0]);
        if (componentClass != null && audienceClass != null && audienceClass.isAssignableFrom(Player.class)) {
            adventureSendMessage = ReflectionHelper.findDeclaredMethod(audienceClass, audienceSendMessageName(22, STRING_KEY),
                    new Class[]{componentClass});
        }
        playerCache = new ConcurrentHashMap<>();
    }

    @Override
    public void sendActionBar_v2(String string) {
        if (string.length() >= 2 && string.charAt(0) == '/') {
            string = string.substring(1);
        }
        this.server.dispatchCommand(this.player, string);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.sessionId, this.player);
    }

    @Override
    public String getName_v2() {
        return this.player.getDisplayName();
    }

    @Override
    public void sendSubtitle_v2(String string) {
        this.player.chat(string);
    }

    static BukkitPlayer create(BukkitBootstrap bukkitBootstrap, Server server, Player player) {
        return AntiBotUtil.useAlternatePlayer()
                ? new AlternateBukkitPlayer(bukkitBootstrap, player, server)
                : new BukkitPlayer(bukkitBootstrap, player, server);
    }

    @Override
    public int getProtocolVersion_v2() {
        if (pingField == null) {
            return 0;
        }
        Object object = Reflection.getNmsPlayer(this.player);
        if (object == null) {
            return 0;
        }
        try {
            return (Integer) pingField.get(object);
        }
        catch (Exception exception) {
            ErrorLogger.log(pingErrorPrefix(3, STRING_KEY) + this + pingErrorSuffix(4, STRING_KEY), exception,
                    new Object[0]);
            return 0;
        }
    }

    @Generated
    BukkitPlayer(BukkitBootstrap bukkitBootstrap, Player player, Server server) {
        this.core = bukkitBootstrap;
        this.player = player;
        this.server = server;
    }

    public static boolean isEnabled() {
        return adventureSendMessage != null;
    }

    @Override
    public void sendMessage_v2(String string) {
        DataStore.getInstance().send(this.player, TextTransformer.decodeTextWithCase(string, true));
    }

    public static BukkitPlayer of(BukkitBootstrap bukkitBootstrap, Server server, Object object) {
        if (object instanceof String) {
            Player player = server.getPlayerExact(((String) object).toLowerCase(Locale.ENGLISH));
            if (player == null) {
                return null;
            }
            return BukkitPlayer.getOrCreate(bukkitBootstrap, server, player);
        }
        if (object instanceof Player) {
            return BukkitPlayer.getOrCreate(bukkitBootstrap, server, (Player) object);
        }
        throw new IllegalArgumentException(invalidTargetPrefix(8, STRING_KEY) + object + invalidTargetTypeLabel(9, STRING_KEY)
                + (object != null ? object.getClass().getCanonicalName() : nullTypeLabel(10, STRING_KEY)));
    }

    @Override
    public <T> T getPlayer() {
        return (T) this.player;
    }

    @Override
    public void handlePacket_v2(PluginBridge<?> pluginBridge, ActionType actionType, Object object, byte[] arrby) {
        if (!(object instanceof String)) {
            throw new IllegalArgumentException(invalidChannelMessage(5, STRING_KEY));
        }
        this.player.sendPluginMessage((Plugin) pluginBridge.getPlugin(), (String) object, arrby);
    }

    @Override
    public void setDisplayName(String string) {
        this.player.setDisplayName(string);
    }

    @Override
    public CompletableFuture<Void> sendCommand_v2(String string) {
        return AntiBotUtil.kickPlayerAsync(this.player, TextTransformer.decodeTextWithCase(string, true));
    }

    @Override
    public boolean isOnline() {
        Player player = this.server.getPlayerExact(this.player.getName());
        return player != null && player.equals(this.player);
    }

    @Override
    @Nullable
    public InetSocketAddress getRemoteAddress() {
        try {
            return this.player.getAddress();
        }
        catch (NullPointerException nullPointerException) {
            return null;
        }
    }

    @Override
    public String toString() {
        return toStringPrefix(6, STRING_KEY) + this.sessionId + toStringPlayerLabel(7, STRING_KEY) + this.player + '}';
    }

    @Override
    public void sendObject_v2(Object object) {
        if (object instanceof String) {
            if (adventureSendMessage != null) {
                ReflectionHelper.invoke(adventureSendMessage, this.player,
                        new Object[]{LegacyTextUtil.deserializeLegacy((String) object, true)});
            } else {
                this.player.sendMessage(TextTransformer.decodeTextWithCase((String) object, true));
            }
        } else if (adventureSendMessage != null && object instanceof Component) {
            ReflectionHelper.invoke(adventureSendMessage, this.player, new Object[]{object});
        } else {
            if (spigotClass == null || spigotMethod == null || spigotSendMessage == null
                    || !(object instanceof BaseComponent)) {
                throw new IllegalArgumentException(unsupportedMessagePrefix(1, STRING_KEY) + object
                        + unsupportedMessageTypeLabel(2, STRING_KEY) + object.getClass().getCanonicalName());
            }
            try {
                Object spigot = spigotMethod.invoke(this.player, new Object[0]);
                spigotSendMessage.invoke(spigot, new Object[]{object});
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                throw new RuntimeException(sendFailedMessage(0, STRING_KEY) + this.getPrefix_v2(),
                        reflectiveOperationException);
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && this.getClass() == object.getClass()) {
            BukkitPlayer bukkitPlayer = (BukkitPlayer) object;
            return Objects.equals(this.sessionId, bukkitPlayer.sessionId)
                    && Objects.equals(this.player, bukkitPlayer.player);
        }
        return false;
    }

    @Override
    public boolean shouldLog_v2(String string) {
        return this.player.hasPermission(string);
    }

    // Bootstrap of the string call sites: links them to the static decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BukkitPlayer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.reveal("\u0519\u053b\u053d\u051d\u0541\u0560\u0558\u056e\u055a\u0529\u0567\u055d\u056b\u0565\u052e\u0553\u0575\u0574\u056c\u0572\u056c\u0541",
                    (byte) 53, 70), BukkitPlayer.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(CharDecoder.decipher("\u014c\u0159\u0158\u011b\u015b\u0157\u0152\u015b\u0166\u0155\u0122\u0155\u0163\u016a\u0160\u015a\u0168\u016e\u012a\u04bc\u0491\u04b8\u04bc\u04a0\u04b6\u0495\u04c7\u04cc\u04c0\u04c0\u04ba\u04b0\u0143",
                    (byte) 53, 66) + name + GlyphDecoder.reveal("\u052b", (byte) 53, 70)
                    + type.toString(), exception);
        }
    }

    @Override
    public UUID getUniqueId() {
        return this.player.getUniqueId();
    }

    @Override
    public Scheduler getServerInfo() {
        return this.core.createSession(false);
    }

    @Override
    public Optional<String> findName_v2() {
        try {
            return Optional.of(this.player.getLocale());
        }
        catch (NoSuchMethodError noSuchMethodError) {
            if (localeField == null) {
                return Optional.empty();
            }
            Object object = Reflection.getNmsPlayer(this.player);
            if (object == null) {
                return Optional.empty();
            }
            try {
                return Optional.ofNullable((String) localeField.get(object));
            }
            catch (Exception exception) {
                return Optional.empty();
            }
        }
    }

    // Fills the encrypted string table; only the first set is read.
    private static void initStringTable() {
        try {
            tableKeySeed = -3466028394650061401L;
            long key = tableKeySeed ^ 0xaac5d54198b89635L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, (byte) (45 + 38), (byte) (23 + 24),
                    (byte) (65 + 2), (byte) (9 + 57), (byte) (30 + 37), (byte) (39 + 8), (byte) (74 + 6),
                    (byte) (51 + 24), (byte) (60 + 7), (byte) (24 + 59), (byte) (5 + 48), (byte) (53 + 27),
                    (byte) (82 + 15), (byte) (72 + 28), (byte) (31 + 69), (byte) (40 + 65), (byte) (49 + 61),
                    (byte) (50 + 53)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (23 + 46),
                    (byte) (15 + 68)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = SymbolDecoder.unscramble("\u0585\u0542\u0578\u0553\u0575\u0581\u054d\u0540\u0563\u054f\u054b\u058a\u0580\u0570\u0591\u0554\u0593\u0581\u0573\u057a\u056b\u054e\u0554\u0558\u057e\u0579\u055a\u0599\u058d\u0599\u055c\u057e\u05a0\u0573\u059f\u05a0\u0561\u05a5\u055f\u058f\u05a3\u05ab\u057d\u0576",
                                (byte) 115, 67);
                        encryptedStrings[1] = LiteralDecoder.unmask("\u057e\u055c\u0571\u055a\u058b\u0546\u055f\u054b\u0549\u055f\u0569\u0572\u0566\u055f\u056a\u0580\u0596\u0562\u0567\u0570\u0572\u057c\u0595\u0558\u055c\u0589\u0569\u0593\u057b\u058f\u059e\u059f\u0586\u0582\u0579\u0583\u059a\u0575\u057c\u057d\u0581\u0584\u0570\u0576",
                                (byte) 115, 68);
                        encryptedStrings[2] = TokenDecoder.unscramble("\u0542\u0577\u057c\u0552\u0561\u0578\u0563\u058a\u0569\u0548\u058f\u0556",
                                (byte) 115, 67);
                        encryptedStrings[3] = WordDecoder.restore("\u0571\u0576\u05a4\u0589\u0589\u05ab\u0576\u05ad\u0590\u05a2\u058a\u05ad\u05af\u05a4\u0590\u05a3\u0593\u059a\u05b2\u058c\u05ba\u057b\u05ad\u05aa\u05be\u059e\u057e\u059e\u05bf\u05b1\u05bc\u05bf",
                                (byte) 115, 69);
                        encryptedStrings[4] = PhraseDecoder.reveal("\u0597\u0596\u059c\u058c\u05ac\u0588\u056e\u05a8\u05a9\u057c\u0592\u0577",
                                (byte) 115, 70);
                        encryptedStrings[5] = LabelDecoder.decode("\u01ce\u01bb\u01b0\u01b5\u019b\u01d0\u01c1\u01dd\u01c4\u01b7\u01bb\u01dd\u01c2\u01cb\u01c3\u01c2\u01ab\u01a1\u01e8\u01ef\u01ae\u01be\u01bc\u01f1\u01ed\u01d8\u01d1\u01d7\u01c4\u01c6\u01e7\u01f5\u01b6\u01ca\u01bc\u01c9\u01ff\u01f7\u01cc\u01ce\u01dd\u01bf\u01d0\u01cd",
                                (byte) 115, 65);
                        encryptedStrings[6] = NameDecoder.restore("\u05a2\u055f\u05a8\u0565\u05a2\u0583\u0585\u059b\u059a\u05b1\u05b2\u058b\u05a4\u059d\u05b1\u05ad\u05af\u058d\u05a5\u0576\u0591\u05b1\u05b1\u0594\u0577\u0595\u05b9\u059b\u05b9\u058e\u059c\u05c7\u0582\u05bc\u05be\u05c2\u05b6\u05a0\u05cf\u05c5\u0590\u058d\u05b2\u0597",
                                (byte) 115, 69);
                        encryptedStrings[7] = CaptionDecoder.reveal("\u0567\u0569\u0582\u05a3\u0576\u0583\u0585\u0588\u0584\u059f\u05b3\u057d\u0587\u0583\u05a5\u05b5\u0570\u05ac\u0582\u0589\u05b9\u0595\u0582\u0583",
                                (byte) 115, 70);
                        encryptedStrings[8] = TokenDecoder.decode("\u01d5\u01b3\u01c8\u01b1\u01e2\u019d\u01b6\u01a2\u01a0\u01b6\u01c2\u01d1\u01d9\u01e0\u01c5\u01bd\u01b6\u01db\u01ae\u01e2\u01cc\u01ce\u01ee\u01cc\u01b2\u01b0\u01e0\u01e6\u01cc\u01ca\u01b3\u01dd\u01e8\u01ce\u01f6\u01db\u01eb\u01bf\u0201\u01c1\u01bd\u01f2\u01c3\u01cd",
                                (byte) 115, 65);
                        encryptedStrings[9] = LabelDecoder.reveal("\u0563\u0598\u059d\u0573\u0582\u0599\u0584\u05ab\u058a\u0569\u05b0\u0577",
                                (byte) 115, 70);
                        encryptedStrings[10] = NoteDecoder.restore("\u0596\u05a8\u056a\u0565\u056a\u057c\u057b\u057c\u05ad\u0569\u05b0\u0577",
                                (byte) 115, 69);
                        encryptedStrings[11] = TermDecoder.unscramble("\u0543\u0562\u0549\u055c\u0565\u0579\u054b\u054e\u0589\u0568\u054c\u0556",
                                (byte) 115, 67);
                        encryptedStrings[12] = SignDecoder.unscramble("\u0584\u0543\u057a\u058b\u0560\u056a\u054a\u0548\u0562\u0560\u057b\u057f\u0572\u0590\u057e\u0551\u058a\u0557\u0585\u0571\u0579\u0552\u058e\u057f\u0559\u056b\u0596\u0591\u056b\u05a0\u0578\u05a7\u0586\u0577\u0573\u056a\u0596\u05a4\u059b\u0584\u05ac\u05ab\u0581\u05b1\u05a7\u056f\u05b4\u05a6\u0593\u05b9\u05a9\u0574\u05a4\u0587\u05a5\u0599\u05ac\u057e\u057a\u0582\u05a4\u058d\u05b6\u05c4\u05b8\u05a6\u05c9\u05a6\u05c9\u058b\u05c9\u05a6\u05ce\u0598\u059e\u05c7\u05a8\u05a2\u0587\u05af\u05d0\u05aa\u05d5\u05d4\u05ca\u0599\u0597\u0595\u059d\u05b0\u0599\u05d3\u05b7\u05a2\u05b2\u05e3",
                                (byte) 115, 67);
                        encryptedStrings[13] = MarkDecoder.decipher("\u01d3\u01da\u019c\u01bd\u01df\u01d4\u01cd\u01b1\u01b4\u01be\u01e7\u019b\u01db\u01e2\u01e4\u01ec\u01ee\u01ab\u01bc\u01ee\u01ab\u01bc\u01b1\u01b2\u01b3\u01b5\u01f4\u01e9\u01b0\u01f5\u01ea\u01ee",
                                (byte) 115, 66);
                        encryptedStrings[14] = MarkDecoder.restore("\u0592\u0567\u0589\u058b\u056c\u0583\u05a4\u0584\u056d\u0582\u0592\u0577",
                                (byte) 115, 69);
                        encryptedStrings[15] = TermDecoder.restore("\u057f\u0599\u0581\u056a\u0579\u0596\u05a7\u0598\u057e\u058f\u05b0\u0577",
                                (byte) 115, 69);
                        encryptedStrings[16] = CodeDecoder.unmask("\u0581\u0545\u055a\u0567\u055a\u058c\u057b\u0564\u058c\u0566\u056a\u0544\u0566\u0565\u056a\u0550\u056d\u0589\u058d\u0564\u059c\u0599\u055b\u058c\u0599\u058c\u0595\u0572\u056d\u0579\u055e\u0583\u05a4\u057f\u059e\u0562\u057e\u0595\u0577\u0583\u058c\u05a7\u0585\u0576",
                                (byte) 115, 68);
                        encryptedStrings[17] = RuneDecoder.restore("\u0596\u0575\u0564\u055d\u0589\u056a\u05a4\u0584\u059a\u0563\u05a4\u0577",
                                (byte) 115, 69);
                        encryptedStrings[18] = LetterDecoder.unmask("\u057f\u0575\u0582\u0560\u058b\u056c\u0569\u0567\u0577\u054b\u0550\u058f\u058c\u0565\u0573\u0548\u058a\u0555\u0577\u0577\u0595\u0555\u0597\u0588\u0593\u056e\u0582\u0596\u0578\u0576\u056d\u05a5\u057b\u05a0\u055b\u0597\u0565\u057f\u05a6\u058a\u0565\u056c\u05ae\u0583\u05ae\u0593\u0586\u05af\u05a3\u05b6\u05a7\u0594\u05ab\u05ba\u0581\u0582",
                                (byte) 115, 68);
                        encryptedStrings[19] = TextDecoder.reveal("\u0579\u0561\u0572\u0586\u05a9\u0569\u0581\u056b\u0590\u05aa\u05ae\u057d\u0582\u058d\u057f\u05a3\u056a\u05ad\u05a3\u05b9\u05bd\u05ab\u0582\u0583",
                                (byte) 115, 70);
                        encryptedStrings[20] = ScriptDecoder.reveal("\u0597\u059a\u0575\u0597\u0564\u056d\u056c\u05a9\u0591\u05aa\u0564\u05ab\u0588\u05b2\u05b4\u0575\u0593\u05a3\u0597\u05ad\u05a5\u05a9\u0589\u057c\u05ba\u0589\u058d\u05bd\u057c\u05b2\u0585\u05c1\u0592\u0598\u05bc\u0582\u05b8\u05bb\u05ba\u059a\u05ca\u059c\u05a0\u05ad\u05c0\u05cd\u05a2\u05c6\u05ce\u05af\u05cf\u05d5\u05a9\u05cb\u05a2\u05a3",
                                (byte) 115, 70);
                        encryptedStrings[21] = LineDecoder.unmask("\u0576\u0579\u0554\u0576\u0543\u054c\u054b\u0588\u0570\u0589\u0543\u058a\u0567\u0591\u0593\u0554\u0572\u0582\u0576\u058c\u0584\u0589\u0579\u056f\u0593\u0577\u058f\u057a\u0593\u056e\u059d\u059e\u0582\u0590\u05a5\u05a0\u0593\u0565\u05ab\u058c\u05ae\u0591\u0567\u059d\u056a\u05b0\u05b6\u05a6\u0582\u0576\u0583\u0595\u05b3\u0584\u0581\u0582",
                                (byte) 115, 68);
                        encryptedStrings[22] = TextDecoder.decipher("\u01af\u0197\u01a8\u01bc\u01df\u019f\u01b7\u01a1\u01c6\u01e0\u01e4\u01b3\u01b8\u01c3\u01b5\u01d9\u01a0\u01e3\u01d9\u01ef\u01f3\u01e1\u01b8\u01b9",
                                (byte) 115, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = ChunkDecoder.unscramble("\u0585\u0542\u0578\u0553\u0575\u0581\u054d\u0540\u0563\u054f\u054b\u058a\u0580\u0570\u0591\u0554\u0593\u0581\u0573\u057a\u056b\u054e\u0554\u0558\u057e\u0579\u055a\u0599\u058d\u0599\u055c\u057e\u0599\u0578\u057e\u0595\u0587\u0587\u0596\u0587\u0599\u059e\u059b\u0576",
                                (byte) 115, 67);
                        encryptedStrings[1] = LiteralDecoder.decipher("\u01d5\u01b3\u01c8\u01b1\u01e2\u019d\u01b6\u01a2\u01a0\u01b6\u01c0\u01c9\u01bd\u01b6\u01c1\u01d7\u01ed\u01b9\u01be\u01c7\u01c9\u01d3\u01ec\u01af\u01b3\u01e0\u01c0\u01ea\u01d2\u01e6\u01f5\u01f6\u01ea\u01b6\u01fe\u01de\u01d4\u0200\u01ce\u01d1\u01e3\u01cf\u01e4\u01cd",
                                (byte) 115, 66);
                        encryptedStrings[2] = NameDecoder.restore("\u05a3\u0571\u05a7\u0589\u0594\u057d\u059d\u0566\u056a\u0587\u0582\u0577",
                                (byte) 115, 69);
                        encryptedStrings[3] = LetterDecoder.unmask("\u0550\u0555\u0583\u0568\u0568\u058a\u0555\u058c\u056f\u0581\u0569\u058c\u058e\u0583\u056f\u0582\u0572\u0579\u0591\u056b\u0599\u0555\u0596\u059f\u0594\u0594\u056f\u0578\u0571\u0563\u0578\u0596",
                                (byte) 115, 68);
                        encryptedStrings[4] = FragmentDecoder.unscramble("\u055a\u0585\u0583\u057e\u0545\u0567\u0559\u0582\u057d\u054d\u0550\u0556",
                                (byte) 115, 67);
                        encryptedStrings[5] = TokenDecoder.unscramble("\u0577\u0564\u0559\u055e\u0544\u0579\u056a\u0586\u056d\u0560\u0564\u0586\u056b\u0574\u056c\u056b\u0554\u054a\u0591\u0598\u0557\u0567\u0565\u059a\u0596\u0581\u057a\u0580\u056d\u056f\u0590\u059e\u0582\u0564\u0588\u05aa\u056b\u0576\u0564\u05a0\u056b\u05aa\u0579\u0576",
                                (byte) 115, 67);
                        encryptedStrings[6] = MarkDecoder.decipher("\u01d8\u0195\u01de\u019b\u01d8\u01b9\u01bb\u01d1\u01d0\u01e7\u01e8\u01c1\u01da\u01d3\u01e7\u01e3\u01e5\u01c3\u01db\u01ac\u01c7\u01e7\u01e7\u01ca\u01ad\u01cb\u01ef\u01d1\u01ef\u01c4\u01d2\u01fd\u01f0\u01be\u01d5\u01f1\u01bd\u01c3\u01d4\u01fb\u01e4\u01be\u01c0\u0208\u01d5\u01ca\u01dc\u020d\u01cc\u01de\u0203\u01f0\u01cd\u01db\u01d8\u01d9",
                                (byte) 115, 66);
                        encryptedStrings[7] = CodeDecoder.unscramble("\u0546\u0548\u0561\u0582\u0555\u0562\u0564\u0567\u0563\u057e\u0591\u055a\u054d\u056f\u054d\u0592\u0583\u0589\u0566\u057b\u0551\u058a\u0561\u0562",
                                (byte) 115, 67);
                        encryptedStrings[8] = CodeDecoder.decode("\u01d5\u01b3\u01c8\u01b1\u01e2\u019d\u01b6\u01a2\u01a0\u01b6\u01c2\u01d1\u01d9\u01e0\u01c5\u01bd\u01b6\u01db\u01ae\u01e2\u01cc\u01ce\u01ee\u01cc\u01b2\u01b0\u01e0\u01e6\u01cc\u01ca\u01b3\u01dd\u01bd\u01fc\u01dd\u01ce\u01fe\u01d1\u0203\u01df\u01f9\u01f1\u01f6\u01cd",
                                (byte) 115, 65);
                        encryptedStrings[9] = MarkDecoder.restore("\u0585\u057b\u0567\u059a\u0583\u0598\u058c\u0566\u0583\u0584\u05a8\u0577",
                                (byte) 115, 69);
                        encryptedStrings[10] = LiteralDecoder.unscramble("\u057d\u0567\u0569\u0542\u0549\u057e\u055f\u0583\u0541\u0569\u0587\u0556",
                                (byte) 115, 67);
                        encryptedStrings[11] = NameDecoder.decipher("\u01c7\u01b9\u01b7\u01bd\u01ab\u01a1\u01dd\u01b8\u01a2\u01af\u01a3\u019f\u01b9\u01d6\u01e8\u01ba\u01a8\u01da\u01c0\u01e3\u01bf\u01e1\u01b8\u01b9",
                                (byte) 115, 66);
                        encryptedStrings[12] = VerseDecoder.decode("\u01db\u019a\u01d1\u01e2\u01b7\u01c1\u01a1\u019f\u01b9\u01b7\u01d2\u01d6\u01c9\u01e7\u01d5\u01a8\u01e1\u01ae\u01dc\u01c8\u01d0\u01a9\u01e5\u01d6\u01b0\u01c2\u01ed\u01e8\u01c2\u01f7\u01cf\u01fe\u01dd\u01ce\u01ca\u01c1\u01ed\u01fb\u01f2\u01db\u0203\u0202\u01d8\u0208\u01fe\u01c6\u020b\u01fd\u01ea\u0210\u0200\u01cb\u01fb\u01de\u01fc\u01f0\u0203\u01d5\u01d1\u01d9\u01fb\u01e4\u020d\u021b\u020f\u01fd\u0220\u01fd\u0220\u01e2\u0220\u01fd\u0225\u01ef\u01f5\u021e\u01ff\u01f9\u01de\u0206\u0227\u0201\u022c\u022b\u0221\u01f0\u0228\u0236\u01f4\u0205\u0224\u022a\u020f\u0211\u0209\u01f8\u021a\u020f\u0220\u0210\u020d\u0239\u0244\u0238\u022f\u0206\u0236\u020d",
                                (byte) 115, 65);
                        encryptedStrings[13] = GlyphDecoder.reveal("\u059d\u05a4\u0566\u0587\u05a9\u059e\u0597\u057b\u057e\u0588\u05b1\u0565\u05a5\u05ac\u05ae\u05b6\u05b8\u0575\u0586\u05b8\u0575\u0591\u0586\u0591\u059c\u05b3\u0580\u05b2\u059b\u057b\u059d\u05bd\u05b1\u059d\u05b5\u0587\u05a8\u0597\u05cb\u0586\u05c5\u0589\u05cc\u0597",
                                (byte) 115, 70);
                        encryptedStrings[14] = ParagraphDecoder.unscramble("\u0588\u0577\u057f\u0542\u0541\u057b\u0575\u055a\u054b\u054c\u0571\u0556",
                                (byte) 115, 67);
                        encryptedStrings[15] = SentenceDecoder.unscramble("\u057f\u0562\u0559\u0575\u0548\u0543\u0588\u057f\u056e\u0568\u0579\u0551\u0551\u058e\u0593\u057f\u058f\u058e\u0567\u0593\u0553\u059a\u0561\u0562",
                                (byte) 115, 67);
                        encryptedStrings[16] = NameDecoder.reveal("\u05a2\u0566\u057b\u0588\u057b\u05ad\u059c\u0585\u05ad\u0587\u058b\u0565\u0587\u0586\u058b\u0571\u058e\u05aa\u05ae\u0585\u05bd\u05ba\u057c\u05ad\u05ba\u05ad\u05b6\u0593\u058e\u059a\u057f\u05a4\u05c7\u05c5\u0596\u058a\u059d\u05a3\u058a\u05a4\u05af\u05af\u05c9\u05d2\u05b3\u05a9\u05c1\u059f\u05c0\u05b8\u05c7\u0593\u05c5\u05b5\u05a2\u05a3",
                                (byte) 115, 70);
                        encryptedStrings[17] = ParagraphDecoder.restore("\u0594\u0565\u055c\u05aa\u0581\u056a\u0577\u0582\u0581\u057f\u057a\u057e\u0589\u0574\u056e\u058c\u05b9\u05b1\u056c\u05ab\u057b\u0585\u0582\u0583",
                                (byte) 115, 69);
                        encryptedStrings[18] = TextDecoder.decipher("\u01d6\u01cc\u01d9\u01b7\u01e2\u01c3\u01c0\u01be\u01ce\u01a2\u01a7\u01e6\u01e3\u01bc\u01ca\u019f\u01e1\u01ac\u01ce\u01ce\u01ec\u01ac\u01ee\u01df\u01ea\u01c5\u01d9\u01ed\u01cf\u01cd\u01c4\u01fc\u01d2\u01f7\u01b2\u01ee\u01bc\u01d6\u01fd\u01e1\u01bc\u01c3\u0202\u01e5\u01c2\u01c1\u01cb\u01cb\u01c5\u01e4\u01f9\u0208\u01c4\u01f1\u020c\u01ea\u01cf\u01ea\u01d8\u0219\u0219\u0209\u0206\u0210",
                                (byte) 115, 66);
                        encryptedStrings[19] = ChunkDecoder.decode("\u01af\u0197\u01a8\u01bc\u01df\u019f\u01b7\u01a1\u01c6\u01e0\u01e3\u01a4\u01b9\u01c0\u01df\u01e4\u01c3\u01cd\u01d8\u01b0\u01f0\u01e1\u01b8\u01b9",
                                (byte) 115, 65);
                        encryptedStrings[20] = ScriptDecoder.unscramble("\u0576\u0579\u0554\u0576\u0543\u054c\u054b\u0588\u0570\u0589\u0543\u058a\u0567\u0591\u0593\u0554\u0572\u0582\u0576\u058c\u0584\u0588\u0568\u055b\u0599\u0568\u056c\u059c\u055b\u0591\u0564\u05a0\u0571\u0577\u059b\u0561\u0597\u059a\u0599\u0579\u05a9\u057b\u057f\u059e\u0573\u058b\u05b4\u057e\u0596\u05a3\u0570\u0584\u0585\u0584\u0581\u0582",
                                (byte) 115, 67);
                        encryptedStrings[21] = LetterDecoder.decode("\u01cd\u01d0\u01ab\u01cd\u019a\u01a3\u01a2\u01df\u01c7\u01e0\u019a\u01e1\u01be\u01e8\u01ea\u01ab\u01c9\u01d9\u01cd\u01e3\u01db\u01e0\u01d0\u01c6\u01ea\u01ce\u01e6\u01d1\u01ea\u01c5\u01f4\u01f5\u01d9\u01e7\u01fc\u01f7\u01ea\u01bc\u0202\u01e3\u0205\u01e8\u01ba\u01d5\u0207\u01f3\u020d\u0200\u0206\u01c7\u01cb\u01f2\u01eb\u01fc\u01f4\u01cc\u01e9\u01f1\u0203\u0204\u01d9\u020b\u01da\u0210",
                                (byte) 115, 65);
                        encryptedStrings[22] = LetterDecoder.unscramble("\u0558\u0540\u0551\u0565\u0588\u0548\u0560\u054a\u056f\u0589\u058d\u058e\u057c\u0550\u0569\u0584\u0582\u0560\u0598\u0587\u056d\u0564\u0561\u0562",
                                (byte) 115, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = NoteDecoder.unscramble("\u0580\u0564\u0564\u0549\u055b\u0585\u053f\u058a\u0545\u057f\u058e\u0544\u056b\u056c\u0583\u0586\u0580\u058d\u0592\u0589\u0553\u0574\u0561\u0562",
                                (byte) 115, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = PhraseDecoder.decode("\u01ac\u01ab\u01d8\u01b8\u01d8\u01d6\u019a\u01b2\u01d1\u01dd\u01e7\u01de\u01b2\u01a7\u01c8\u01b9\u01ea\u01ec\u01ab\u01de\u01e6\u01e1\u01b8\u01b9",
                                (byte) 115, 65);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void sendTitle_v2(String string, String string2, int n, int n2, int n3) {
        AntiBotHandler.getInstance().sendAlert(this.player, TextTransformer.decodeTextWithCase(string, true),
                TextTransformer.decodeTextWithCase(string2, true), n, n2, n3);
    }

    // Decrypts and caches an entry of the string table.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x14L ^ 0xaac5d54198b89635L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (70 + 13),
                        (byte) (15 + 32), (byte) (20 + 47), (byte) (59 + 7), 67, (byte) (20 + 27), (byte) (26 + 54),
                        (byte) (62 + 13), (byte) (45 + 22), (byte) (76 + 7), (byte) (14 + 39), (byte) (39 + 41),
                        (byte) (90 + 7), (byte) (19 + 81), (byte) (85 + 15), (byte) (31 + 74), (byte) (10 + 100),
                        (byte) (88 + 15)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (21 + 48), (byte) (72 + 11)},
                        StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(LabelDecoder.decipher("\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u0468\u043d\u0464\u0468\u044c\u0462\u0441\u0473\u0478\u046c\u046c\u0466\u045c",
                        (byte) 11, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static synchronized BukkitPlayer getOrCreate(BukkitBootstrap bukkitBootstrap, Server server, Player player) {
        BukkitPlayer bukkitPlayer = playerCache.get(player);
        if (bukkitPlayer != null) {
            return bukkitPlayer;
        }
        if (ErrorLogger.isDebug()) {
            StackTraceElement[] stackTraceElementArray = new Exception().getStackTrace();
            String string = stackTraceElementArray.length > 0
                    ? stackTraceElementArray[Math.min(3, stackTraceElementArray.length - 1)].toString()
                    : unknownCallerText(11, STRING_KEY);
            ErrorLogger.log(lookupDebugMessage(12, STRING_KEY), new Object[]{player.getName(), string});
        }
        return BukkitPlayer.create(bukkitBootstrap, server, player);
    }

    @Override
    public void disconnect_v2() {
        AntiBotHandler.getInstance().reset(this.player);
    }

    @Override
    public SettingsProvider getSettings() {
        if (this.messageSender == null) {
            this.messageSender = (packet, extraPackets) -> {
                if (!this.player.isOnline()) {
                    return;
                }
                try {
                    Reflection.sendPacket(this.player, packet);
                    for (Object extraPacket : extraPackets) {
                        Reflection.sendPacket(this.player, extraPacket);
                    }
                }
                catch (ReflectiveOperationException reflectiveOperationException) {
                    throw new RuntimeException(packetFailedMessage(13, STRING_KEY) + this.getPrefix_v2(),
                            reflectiveOperationException);
                }
            };
        }
        return this.messageSender;
    }

    @Override
    public String getPrefix_v2() {
        return this.player.getName();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String pingFieldName(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BukkitPlayer.class, "c", bootstrapType()), null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String localeFieldName(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String spigotClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

    private static String spigotMethodName(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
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

    private static String baseComponentClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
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

    private static String spigotSendMessageName(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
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

    private static String componentClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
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

    private static String audienceClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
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

    private static String audienceSendMessageName(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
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

    private static String pingErrorPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String pingErrorSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String invalidTargetPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidTargetTypeLabel(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullTypeLabel(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidChannelMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPlayerLabel(int index, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unsupportedMessagePrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unsupportedMessageTypeLabel(int index, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sendFailedMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unknownCallerText(int index, long seed) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupDebugMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String packetFailedMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(24);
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
