package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Locale.ENGLISH;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandBlocker implements AutoRegisterListener {
    private final Set<String> blockedCommands;
    private final Set<String> commandVariants;

    private static int cipherKeySeed;
    private static int counterArrayLength;
    private static int blockedFlags;
    private static int listSizeHint;
    private static int seedJ;
    private static long timeSeedA;
    private static int emptyArrayLength;
    private static int seventhIndex;
    private static int resetValue;
    private static int firstCounterIndex;
    private static int limitTable;
    private static int seedH;
    private static int intTableIndexJ;
    private static int zeroOffset;
    private static int encryptedStringCount;
    private static int seedS;
    private static int seedG;
    private static int seedO;
    private static int secondIndex;
    private static long keyByteU;
    private static int zeroFlag;
    private static long longKeySeed;
    private static int intervalMillis;
    private static int trueResult;
    private static long ninthIndex;
    private static String[] decryptedStringCache;
    private static int keyByteT;
    private static int charSeedA = Integer.reverse(-973078528);
    private static int intSeedF;
    private static int seedP;
    private static String[] encodedStrings;
    private static int hostNameDefaultFlags;
    private static int deniedResult;
    private static int intSeedN;
    private static int fifthIndex;
    private static long defaultAddressFlags;
    private static int seedD;
    private static int stringCacheSize;
    private static int allowedFlags;
    private static int sixthIndex;
    private static int seedW;
    private static int timeSeedB;
    private static int maskAll;
    private static int intTableIndexE;

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x14L ^ 0xac62bda9442b76d3L;
        if (decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(StringVault.unmask("", (byte) 98, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), UTF_8);
        }
        return decryptedStringCache[index];
    }

    public CommandBlocker(PluginBootstrap plugin) {
        String commandRoot = plugin.getPrefix().toLowerCase(ENGLISH);
        String language = plugin.getConfig2().getScheduler().getLanguageTag().toLowerCase(ENGLISH);

        String s1 = commandRoot + (char) charSeedA;
        String s2 = commandRoot + language + (char) zeroOffset;
        String s3 = commandRoot + (char) cipherKeySeed + commandRoot + (char) seedD;
        String s4 = commandRoot + (char) emptyArrayLength + commandRoot + language + (char) intSeedF;
        String[] variants = new String[seedG];
        variants[seedH] = s1;
        variants[secondIndex] = s2;
        variants[seedJ] = s3;
        variants[timeSeedB] = s4;
        commandVariants = SetWrapper.of(variants);
        String[] prefixed = new String[zeroFlag];
        prefixed[listSizeHint] = (char) intSeedN + s1;
        prefixed[seedO] = (char) seedP + s2;
        prefixed[limitTable] = (char) maskAll + s3;
        prefixed[seedS] = (char) keyByteT + s4;
        blockedCommands = SetWrapper.of(prefixed);
    }

    @Override
    public void register(Object plugin) {
        AutoRegisterListener.super.register(plugin);
        PluginBootstrap bootstrap = (PluginBootstrap) plugin;

        if (ReflectionUtils.hasClass(decodeToken0(intTableIndexE, timeSeedA), new String[seedW])) {
            bootstrap.registerHandler(new LiteralDecoderOne(commandVariants), new PluginModule[allowedFlags]);
        }

        if (ReflectionUtils.hasClass(decodeToken1(hostNameDefaultFlags & blockedFlags, defaultAddressFlags), new String[intervalMillis])) {
            bootstrap.registerHandler(new LiteralDecoderTwo(commandVariants), new PluginModule[resetValue]);
        }
    }

    private boolean isBlockedCommand(String command) {
        if (!command.isEmpty()) {
            if (command.charAt(stringCacheSize) != encryptedStringCount) {
                command = (char) seventhIndex + command;
            }

            String[] parts = command.split(decodeDelimiter(intTableIndexJ, keyByteU ^ ninthIndex));
            if (parts.length > 0) {
                String commandName = parts[counterArrayLength].toLowerCase(ENGLISH);
                return blockedCommands.contains(commandName);
            }
        }

        return firstCounterIndex != 0;
    }

    @EventHandler(
            priority = EventPriority.MONITOR
    )
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isBlockedCommand(event.getMessage())) {
            event.setCancelled(trueResult != 0);
        }
    }

    @EventHandler(
            priority = EventPriority.MONITOR
    )
    public void onServerCommand(ServerCommandEvent event) {
        if (event instanceof Cancellable) {
            if (this.isBlockedCommand(event.getCommand())) {
                event.setCancelled(deniedResult != 0);
            }
        }
    }

    private static void initStrings() {
        try {
            longKeySeed = 2737199003666500284L;
            long key = longKeySeed ^ 0xac62bda9442b76d3L;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encoded strings
            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = TextCodec.decode("", (byte) 117, 65);
                        encodedStrings[1] = CharTable.decipher("", (byte) 117, 66);
                        encodedStrings[2] = StringVault.restore("", (byte) 117, 69);
                        break;
                    case 1:
                        encodedStrings[0] = KeyStream.unmask("", (byte) 117, 67);
                        encodedStrings[1] = TokenMask.unmask("", (byte) 117, 67);
                        encodedStrings[2] = ByteShuffle.unscramble("", (byte) 117, 68);
                        break;
                    case 2:
                        encodedStrings[0] = GlyphMap.restore("", (byte) 117, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CharTable.decode("", (byte) 117, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap that links the string lookup call sites to a(int, long).
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandBlocker.class,
                    new String(new byte[]{97}, UTF_8),
                    MethodType.fromMethodDescriptorString(CodeBook.decipher("", (byte) 72, 66),
                            CommandBlocker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringPool.decode("", (byte) 72, 65) + name
                    + TextCipher.unmask("", (byte) 72, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeToken0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CommandBlocker.class, "", bootstrapType()), null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeToken1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decodeDelimiter(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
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


    static {
        // integers and longs
        zeroOffset = Integer.reverse(-973078528);
        cipherKeySeed = Integer.reverse(1543503872);
        seedD = Integer.reverse(-973078528);
        emptyArrayLength = 58;
        intSeedF = Integer.reverse(-973078528);
        seedG = Integer.reverse(536870912);
        seedH = Integer.reverse(0);
        secondIndex = Integer.reverse(-2147483648);
        seedJ = Integer.reverse(1073741824);
        timeSeedB = Integer.reverse(-1073741824);
        zeroFlag = 4;
        listSizeHint = Integer.reverse(0);
        intSeedN = 47;
        seedO = 1;
        seedP = Integer.reverse(-201326592);
        limitTable = 2;
        maskAll = Integer.reverse(-201326592);
        seedS = Integer.reverse(-1073741824);
        keyByteT = 47;
        intTableIndexE = Integer.reverse(0);
        timeSeedA = Long.reverse(1536317548824248228L);
        seedW = Integer.reverse(0);
        allowedFlags = 0;
        hostNameDefaultFlags = 1;
        blockedFlags = Integer.reverse(-1);
        defaultAddressFlags = Long.reverse(1536317548824248228L);
        intervalMillis = Integer.reverse(0);
        resetValue = 0;
        trueResult = Integer.reverse(0);
        deniedResult = 0;
        stringCacheSize = Integer.reverse(0);
        encryptedStringCount = Integer.reverse(-201326592);
        seventhIndex = 47;
        intTableIndexJ = 2;
        keyByteU = Long.reverse(4418621310341365668L);
        ninthIndex = Long.reverse(2882303761517117440L);
        counterArrayLength = 0;
        firstCounterIndex = Integer.reverse(0);
        fifthIndex = Integer.reverse(-1073741824);
        sixthIndex = Integer.reverse(-1073741824);

        // string decryption arrays
        decryptedStringCache = new String[fifthIndex];
        encodedStrings = new String[sixthIndex];
        initStrings();
    }
}
