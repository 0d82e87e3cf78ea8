package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class AntiBotCommandExecutor implements CommandLifecycle, CommandExecutor, TabCompleter {
    // Indices and keys handed to the string table lookup
    private static int registerFieldIndex;
    private static long registerFieldKey;
    private static int registerErrorIndex;
    private static long registerErrorKey;
    private static int unregisterFieldIndex;
    private static long unregisterFieldKey;
    private static long unregisterFieldMask;
    private static int mapFieldIndex;
    private static int mapFieldMask;
    private static long mapFieldKey;
    private static int joinIndex;
    private static int joinMask;
    private static long joinKey;
    private static int aliasJoinIndex;
    private static long aliasJoinKey;
    private static int unregisterErrorIndex;
    private static int unregisterErrorMask;
    private static long unregisterErrorKey;
    private static int descriptionIndex;
    private static int descriptionMask;
    private static long descriptionKey;
    private static int createErrorIndex;
    private static long createErrorKey;
    private static int decodedSize;
    private static int encodedSize;
    private static long keySeed;
    private static String[] decoded;
    private static String[] encoded;
    private static int commandResult = Integer.reverse(Integer.MIN_VALUE);
    private final Server server;
    private final BotCheck<?> commandHandler;
    private PluginCommand antiBotCommand;

    static {
        registerFieldIndex = 0 >>> 231 | 0 << -231;
        registerFieldKey = Long.reverse(7144553200780800479L);
        registerErrorIndex = (8388608 >>> 119 | 8388608 << -119) & ~0;
        registerErrorKey = Long.reverse(7144553200780800479L);
        unregisterFieldIndex = (65536 >>> 143 | 65536 << ~143 + 1) & ~0;
        unregisterFieldKey = Long.reverse(-7266965606804786721L);
        unregisterFieldMask = Long.reverse(-576460752303423488L);
        mapFieldIndex = (-2147483647 >>> 63 | -2147483647 << ~63 + 1) & ~0;
        mapFieldMask = Integer.reverse(-1);
        mapFieldKey = Long.reverse(7144553200780800479L);
        joinIndex = (16384 >>> 236 | 16384 << ~236 + 1) & ~0;
        joinMask = (-1 >>> 82 | -1 << -82) & ~0;
        joinKey = Long.reverse(7144553200780800479L);
        aliasJoinIndex = (1280 >>> 40 | 1280 << -40) & ~0;
        aliasJoinKey = Long.reverse(7144553200780800479L);
        unregisterErrorIndex = 196608 >>> 175 | 196608 << -175;
        unregisterErrorMask = Integer.reverse(-1);
        unregisterErrorKey = Long.reverse(7144553200780800479L);
        descriptionIndex = Integer.reverse(-536870912);
        descriptionMask = Integer.reverse(-1);
        descriptionKey = Long.reverse(7144553200780800479L);
        createErrorIndex = Integer.reverse(268435456);
        createErrorKey = Long.reverse(7144553200780800479L);
        decodedSize = -2147483644 >>> 159 | -2147483644 << -159;
        encodedSize = 2359296 >>> 114 | 2359296 << -114;
        decoded = new String[decodedSize];
        encoded = new String[encodedSize];
        loadStrings();
    }

    // Fills the encoded string table
    private static void loadStrings() {
        try {
            keySeed = -320082291391896359L;
            long key = keySeed ^ 0xf4365cca8ad4fe81L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBuffer[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encoded[0] = AlphaCodec.decode("", (byte) 108, 67);
                        encoded[1] = BetaCodec.decode("", (byte) 108, 67);
                        encoded[2] = GammaCodec.decode("", (byte) 108, 67);
                        encoded[3] = DeltaCodec.unpack("", (byte) 108, 65);
                        encoded[4] = EpsilonCodec.resolve("", (byte) 108, 68);
                        encoded[5] = ZetaCodec.restore("", (byte) 108, 69);
                        encoded[6] = EtaCodec.unmask("", (byte) 108, 66);
                        encoded[7] = ThetaCodec.restore("", (byte) 108, 69);
                        encoded[8] = IotaCodec.restore("", (byte) 108, 69);
                        break;
                    case 1:
                        encoded[0] = GammaCodec.decode("", (byte) 108, 67);
                        encoded[1] = KappaCodec.unpack("", (byte) 108, 65);
                        encoded[2] = LambdaCodec.resolve("", (byte) 108, 68);
                        encoded[3] = MuCodec.expand("", (byte) 108, 70);
                        encoded[4] = NuCodec.restore("", (byte) 108, 69);
                        encoded[5] = XiCodec.unpack("", (byte) 108, 65);
                        encoded[6] = OmicronCodec.expand("", (byte) 108, 70);
                        encoded[7] = EpsilonCodec.restore("", (byte) 108, 69);
                        encoded[8] = XiCodec.expand("", (byte) 108, 70);
                        break;
                    case 2:
                        encoded[0] = PiCodec.resolve("", (byte) 108, 68);
                        break;
                    case 4:
                        encoded[0] = RhoCodec.restore("", (byte) 108, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Generated
    public AntiBotCommandExecutor(Server server, BotCheck<?> commandHandler) {
        this.server = server;
        this.commandHandler = commandHandler;
    }

    private PluginCommand createCommand() {
        try {
            Constructor<?> constructor = ReflectionUtil.getConstructor(PluginCommand.class, new Class[]{String.class, Plugin.class});
            PluginCommand command = (PluginCommand) constructor.newInstance(commandHandler.getName(), commandHandler.getScheduler().getPlugin());
            command.setAliases(commandHandler.getAliases());
            String description = commandHandler.getDescription();
            command.setDescription(description == null ? text(descriptionIndex & descriptionMask, descriptionKey) : description);
            command.setExecutor(this);
            command.setTabCompleter(this);
            return command;
        } catch (Exception e) {
            ConsoleLogger.error(text(createErrorIndex, createErrorKey) + e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public synchronized void unregister() {
        if (antiBotCommand == null) {
            return;
        }
        try {
            PluginManager pluginManager = server.getPluginManager();
            Object commandMapObj = ReflectionUtil.getField(pluginManager.getClass(), text(unregisterFieldIndex, unregisterFieldKey ^ unregisterFieldMask)).get(pluginManager);
            if (commandMapObj instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) commandMapObj;

                List<String> aliases = antiBotCommand.getAliases();
                antiBotCommand.setAliases(Collections.emptyList());
                antiBotCommand.unregister(commandMap);

                if (commandMap instanceof SimpleCommandMap) {
                    SimpleCommandMap simpleCommandMap = (SimpleCommandMap) commandMap;

                    Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtil.getField(SimpleCommandMap.class, text(mapFieldIndex & mapFieldMask, mapFieldKey)).get(simpleCommandMap);

                    String prefix = commandHandler.getScheduler().getPluginName().toLowerCase(Locale.ENGLISH);
                    String name = antiBotCommand.getName();
                    knownCommands.remove(prefix + text(joinIndex & joinMask, joinKey) + name);
                    knownCommands.remove(name);

                    for (String alias : aliases) {
                        knownCommands.remove(prefix + text(aliasJoinIndex, aliasJoinKey) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            ConsoleLogger.error(text(unregisterErrorIndex & unregisterErrorMask, unregisterErrorKey) + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void register() {
        antiBotCommand = createCommand();
        if (antiBotCommand == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            Object commandMapObj = ReflectionUtil.getField(pluginManager.getClass(), text(registerFieldIndex, registerFieldKey)).get(pluginManager);
            if (commandMapObj instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) commandMapObj;
                commandMap.register(commandHandler.getScheduler().getPluginName().toLowerCase(Locale.ENGLISH), antiBotCommand);
            }
        } catch (Exception e) {
            ConsoleLogger.error(text(registerErrorIndex, registerErrorKey) + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String alias, String[] args) {
        commandHandler.execute(commandSender, commandSender.getName(), commandSender instanceof Player, alias, args);
        return commandResult != 0;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String alias, String[] args) {
        return commandHandler.query(commandSender, commandSender.getName(), commandSender instanceof Player, alias, args);
    }

    // Resolves a table string without declaring the cipher's checked exceptions
    private static String text(int index, long key) {
        try {
            return a(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches one entry of the string table; looked up by name from the bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = key ^ 0x1fL ^ 0xf4365cca8ad4fe81L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MuCodec.decode("", (byte) 70, 67));
            }
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (int) (keyValue >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBuffer[byteIndex] = (byte) (int) (keyValue << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    // Bootstrap for the string lookup call sites
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommandExecutor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SigmaCodec.unmask("", (byte) 89, 66),
                            AntiBotCommandExecutor.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(EpsilonCodec.unmask("", (byte) 89, 66) + methodName
                    + TauCodec.unpack("", (byte) 89, 65) + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
