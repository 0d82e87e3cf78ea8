package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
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

public final class CommandRegistrar implements Callbacks, CommandExecutor, TabCompleter {
    private static int intMaskT;

    private static String[] encryptedStrings;

    private static int intIndexAf;

    private static int intCountY;

    private static int intSizeAm;

    private PluginCommand command;

    private static String[] decryptedStrings;

    private static long longSeedU;

    private static long longSeedAj;

    private static long longSeedAh;

    private static int intIndexAb;

    private static int intIndexAi;

    private static long longKeyH;

    private static long longKeyL;

    private static int intSizeZ;

    private static int intIndexV;

    private static long longKeyE;

    private static int intZeroAa;

    private static long longSeedC;

    private static long longKeyW;

    private static int intMaskP;

    private static int intMaskAg;

    private static long longSeedR;

    private static int intKeyF;

    private static long longKeyN;

    private static int intKeyJ;

    private static int intMaskS;

    private static long longKeyO;

    private static long longKeyK;

    private static int intSizeAc;

    private static int intSizeAl;

    private final AbstractTextLookup<?> pluginContext;

    private static int intMaskQ;

    private static int intSizeAk;

    private static long longSeedD;

    private static int managerKeyIndex;

    private static int commandResult;

    private static int intZeroAd;

    private final Server server;

    private static int intMinAe;

    private static int intZeroI;

    private static long longKeyX;

    private static int intKeyM;

    private static long longSeedG;

    static {
        managerKeyIndex = 0 >>> 146 | 0 << ~146 + 1;
        longSeedD = Long.reverse(-4548064403183187996L);
        longKeyE = Long.reverse(-6341068275337658368L);
        intKeyF = 2097152 >>> 85 | 2097152 << -85;
        longSeedG = Long.reverse(-4548064403183187996L);
        longKeyH = Long.reverse(-6341068275337658368L);
        intZeroI = (0 >>> 178 | 0 << ~178 + 1) & 0xFFFFFFFF;
        intKeyJ = Integer.reverse(1073741824);
        longKeyK = Long.reverse(-4548064403183187996L);
        longKeyL = Long.reverse(-6341068275337658368L);
        intKeyM = Integer.reverse(-1073741824);
        longKeyN = Long.reverse(-4548064403183187996L);
        longKeyO = Long.reverse(-6341068275337658368L);
        intMaskP = (2048 >>> 41 | 2048 << ~41 + 1) & 0xFFFFFFFF;
        intMaskQ = (-1 >>> 132 | -1 << -132) & 0xFFFFFFFF;
        longSeedR = Long.reverse(7557611395188705252L);
        intMaskS = Integer.reverse(-1610612736);
        intMaskT = Integer.reverse(-1);
        longSeedU = Long.reverse(7557611395188705252L);
        intIndexV = 3145728 >>> 211 | 3145728 << ~211 + 1;
        longKeyW = Long.reverse(-4548064403183187996L);
        longKeyX = Long.reverse(-6341068275337658368L);
        intCountY = Integer.reverse(0);
        intSizeZ = (4 >>> 33 | 4 << -33) & 0xFFFFFFFF;
        intZeroAa = 0 >>> 89 | 0 << -89;
        intIndexAb = Integer.reverse(-2147483648);
        intSizeAc = Integer.reverse(1073741824);
        intZeroAd = Integer.reverse(0);
        intMinAe = Integer.reverse(-2147483648);
        intIndexAf = Integer.reverse(-536870912);
        intMaskAg = Integer.reverse(-1);
        longSeedAh = Long.reverse(7557611395188705252L);
        intIndexAi = Integer.reverse(268435456);
        longSeedAj = Long.reverse(7557611395188705252L);
        intSizeAk = 0 >>> 228 | 0 << ~228 + 1;
        intSizeAl = (73728 >>> 237 | 73728 << ~237 + 1) & 0xFFFFFFFF;
        intSizeAm = Integer.reverse(-1879048192);
        commandResult = Integer.reverse(-2147483648);
        decryptedStrings = new String[intSizeAl];
        encryptedStrings = new String[intSizeAm];
        initEncryptedStrings();
    }

    private PluginCommand createCommand() {
        try {
            Class<? extends PluginCommand> commandClass = PluginCommand.class;
            Constructor<? extends PluginCommand> constructor = ReflectionHelper.findConstructor(commandClass, new Class[] { String.class, Plugin.class });
            PluginCommand pluginCommand = constructor.newInstance(new Object[] { this.pluginContext.getName(), this.pluginContext.getPlatform().getPlugin() });
            pluginCommand.setAliases(this.pluginContext.getAliases());
            String permission = this.pluginContext.getPermission();
            pluginCommand.setDescription((permission == null) ? decryptSite0(intIndexAf & intMaskAg, longSeedAh) : permission);
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
            return pluginCommand;
        } catch (Exception e) {
            Logger2.error(decryptSite1(intIndexAi, longSeedAj) + e.getLocalizedMessage(), e, new Object[intSizeAk]);
            return null;
        }
    }

    @Generated
    public CommandRegistrar(Server server, AbstractTextLookup<?> pluginContext) {
        this.server = server;
        this.pluginContext = pluginContext;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = seed ^ 0x15L ^ 0x1BF35C58E20C0F9DL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsE.unwrap("", (byte)106, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(k >>> 56L);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(int)(k << i * 8 >>> 56L);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] arguments) {
        return this.pluginContext.suggest(sender, sender.getName(), sender instanceof Player, label, arguments);
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        this.pluginContext.execute(sender, sender.getName(), sender instanceof Player, label, arguments);
        return (commandResult != 0);
    }

    @Override
    public void onStop() {
        this.command = createCommand();
        if (this.command == null)
            return;
        try {
            PluginManager manager = this.server.getPluginManager();
            Object commandMap = ReflectionHelper.findField(manager.getClass(), decryptSite2(managerKeyIndex, longSeedD ^ longKeyE)).get(manager);
            if (commandMap instanceof CommandMap)
                ((CommandMap)commandMap).register(this.pluginContext.getPlatform().getName().toLowerCase(Locale.ENGLISH), this.command);
        } catch (Exception e) {
            Logger2.error(decryptSite3(intKeyF, longSeedG ^ longKeyH) + e.getLocalizedMessage(), e, new Object[intZeroI]);
        }
    }

    private static void initEncryptedStrings() {
        try {
            longSeedC = 2874234469871535875L;
            long k = longSeedC ^ 0x1BF35C58E20C0F9DL;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(k >>> 56L);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(int)(k << i * 8 >>> 56L);
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int m = 0; m < count; m++) {
                switch (m) {
                    case 0:
                        encryptedStrings[0] = ChannelStringsC.unscramble("", (byte)73, 68);
                        encryptedStrings[1] = CipherUtil.unscramble("", (byte)73, 68);
                        encryptedStrings[2] = StringDecoder22.unwrap("", (byte)73, 70);
                        encryptedStrings[3] = ChannelStringsB.decipher("", (byte)73, 67);
                        encryptedStrings[4] = MessageSender.decode("", (byte)73, 65);
                        encryptedStrings[5] = StringDecoderG.unwrap("", (byte)73, 70);
                        encryptedStrings[6] = StringDecoderB.unscramble("", (byte)73, 68);
                        encryptedStrings[7] = ConnectionLimiter.unmask("", (byte)73, 69);
                        encryptedStrings[8] = KeyedTextDecoder.unwrap("", (byte)73, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ChallengeStore.decrypt("", (byte)73, 66);
                        encryptedStrings[1] = ChannelStringsC.decode("", (byte)73, 65);
                        encryptedStrings[2] = StringDecoderB.decrypt("", (byte)73, 66);
                        encryptedStrings[3] = ChannelStringsB.unwrap("", (byte)73, 70);
                        encryptedStrings[4] = MethodDescriptorDecoder.decode("", (byte)73, 65);
                        encryptedStrings[5] = MethodDescriptorDecoder.unscramble("", (byte)73, 68);
                        encryptedStrings[6] = StringDecoderC.decode("", (byte)73, 65);
                        encryptedStrings[7] = ChannelStringsD.decipher("", (byte)73, 67);
                        encryptedStrings[8] = MessageSender.unmask("", (byte)73, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.unscramble("", (byte)73, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ReflectionUtil.unmask("", (byte)73, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public synchronized void onStart() {
        if (this.command == null)
            return;
        try {
            PluginManager manager = this.server.getPluginManager();
            Object commandMap = ReflectionHelper.findField(manager.getClass(), decryptSite4(intKeyJ, longKeyK ^ longKeyL)).get(manager);
            if (commandMap instanceof CommandMap) {
                CommandMap map = (CommandMap)commandMap;
                List<String> aliases = this.command.getAliases();
                this.command.setAliases(Collections.emptyList());
                this.command.unregister(map);
                if (map instanceof SimpleCommandMap) {
                    Map<String, Command> knownCommands = (Map<String, Command>)ReflectionHelper.findField(SimpleCommandMap.class, decryptSite5(intKeyM, longKeyN ^ longKeyO)).get(map);
                    String pluginId = this.pluginContext.getPlatform().getName().toLowerCase(Locale.ENGLISH);
                    String commandName = this.command.getName();
                    knownCommands.remove(pluginId + decryptSite6(intMaskP & intMaskQ, longSeedR) + commandName);
                    knownCommands.remove(commandName);
                    for (String alias : aliases) {
                        knownCommands.remove(pluginId + decryptSite7(intMaskS & intMaskT, longSeedU) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(decryptSite8(intIndexV, longKeyW ^ longKeyX) + e.getLocalizedMessage(), e, new Object[intCountY]);
        }
    }

    // Links a call site to the static string decryptor "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(CommandRegistrar.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ReflectionUtil.unwrap("", (byte)5, 70), CommandRegistrar.class.getClassLoader()));
            MutableCallSite callSite = new MutableCallSite(methodHandle.asType(methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(ChallengeStore.unwrap("", (byte)5, 70) + methodName +
                    MessageSender.unmask("", (byte)5, 69) + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(10);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object rawSite = bootstrap.invokeWithArguments(args);
                if (!(rawSite instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite)rawSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return rawSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError)error.getCause();

            LinkageError transformed = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                transformed = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                transformed = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                transformed = new NoSuchFieldError(error.getMessage());
            transformed.initCause((error.getCause() == null) ? error : error.getCause());
            return transformed;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static String decryptSite0(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CommandRegistrar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(3, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(4, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite4(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(5, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite5(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(6, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite6(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(7, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite7(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(8, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite8(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null)
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(9, null, error);
            }
        try {
            return (String)((java.lang.invoke.CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
