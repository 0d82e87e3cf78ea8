package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

final class AntiBotGuard implements ProxyFacade {

    private static String[] encrypted;
    private static String[] decrypted;
    private static int cacheSize;
    private static int encryptedCount;
    private static long cipherSeed;

    private static int versionPrefixIndex;
    private static long versionPrefixKey;
    private static long versionPrefixMask;
    private static int separatorIndex;
    private static int indexMask;
    private static long separatorKey;

    private static int classNameIndex = (0 >>> 144 | 0 << ~144 + 1) & ~0;
    private static long classNameKey;
    private static int classArgsLength;

    private static int errorMessageIndex;
    private static long errorMessageKey;

    private static int initialFlag;
    private static int nameWarningPrefixIndex;
    private static long nameWarningPrefixKey;
    private static long nameWarningPrefixMask;
    private static int nameWarningSuffixIndex;
    private static long nameWarningSuffixKey;
    private static long nameWarningSuffixMask;
    private static int nameWarningArgCount;
    private static int nameMismatchFlag;

    private static int authorIndex;
    private static long authorKey;
    private static long authorMask;
    private static int authorWarningIndex;
    private static long authorWarningKey;
    private static long authorWarningMask;
    private static int authorWarningArgCount;
    private static int authorMismatchFlag;

    private static int websiteIndex;
    private static long websiteKey;
    private static long websiteMask;
    private static int websiteWarningPrefixIndex;
    private static long websiteWarningPrefixKey;
    private static long websiteWarningPrefixMask;
    private static int websiteWarningSuffixIndex;
    private static long websiteWarningSuffixKey;
    private static int websiteWarningArgCount;
    private static int websiteMismatchFlag;

    final BukkitBootstrap plugin;

    @Override
    public EncryptedConfig getVersionInfo() {
        Server server = plugin.getServer2();

        return new EncryptedConfig(
                server.getName(),
                server.getVersion(),
                decryptSite0(versionPrefixIndex, versionPrefixKey ^ versionPrefixMask) + server.getBukkitVersion() +
                        decryptSite1(separatorIndex & indexMask, separatorKey) + server.getVersion(),
                Severity.BUKKIT,
                SettingsHolder.getInstance().getEdition());
    }

    @Override
    public TaskScheduler2 getConfig(boolean b) {
        return PlayerRegistry.isAvailable()
                ? new ScheduledBotTasks(plugin.getSettings(), b)
                : new BukkitTaskScheduler(plugin.getSettings(), b);
    }

    @Override
    public Platform getConsole() {
        Server server = plugin.getServer2();
        return new BukkitPlatform(plugin, server, ConsoleSender.create(server, server.getConsoleSender()));
    }

    @Override
    public void stop() {
        plugin.onReload();
    }

    @Override
    public void broadcastServers() {
        try {
            if (Bootstrap.instance().isSupported(Bootstrap.legacyVersion)) {
                // Touch these classes so they are loaded up front.
                Bootstrap.instance();
                BotActionHandler.create();
                MessageSender.getInstance();
                SettingsHolder.getInstance();
                ModuleType.values();
                ClassResolver.reset();
            }
            PlayerRegistry.initialize(plugin);
        } catch (Throwable e) {
            throw new RuntimeException(decryptSite10(errorMessageIndex, errorMessageKey), e);
        }
    }

    @Override
    public PacketChannel getServer() {
        return new PluginChannelHandler(plugin);
    }

    @Override
    public void reload() {
        plugin.onTick();
    }

    @Override
    public Sink getCommands() {
        return Bootstrap.instance().isSupported(Bootstrap.supportedVersion)
                && ClassFinder.hasClass(decryptSite2(classNameIndex, classNameKey), new String[classArgsLength])
                ? new PlayerSessionCache(plugin, plugin.getServer2())
                : new PlayerSessionListener(plugin, plugin.getServer2());
    }

    @Override
    public Sink getListeners() {
        return new BlockedCommandListener(plugin);
    }

    @Override
    public DataStore getDelegate() {
        return new YamlConfigAdapter(this);
    }

    @Override
    public LogFileLayout[] getWorlds() {
        return plugin.createModules();
    }

    @Override
    public void onDisableModules() {
        plugin.onDisableModules();
    }

    @Override
    public void close() {
        plugin.onEnableModules();
    }

    @Override
    public boolean hasPermission(java.lang.String description) {
        int flag = initialFlag;

        PluginDescriptionFile desc = plugin.getSettings().getDescription();
        if (!desc.getName().equals(description)) {
            AppLogger.log(
                    decryptSite3(nameWarningPrefixIndex, nameWarningPrefixKey ^ nameWarningPrefixMask)
                            + plugin.getSettings().getName() +
                            decryptSite4(nameWarningSuffixIndex, nameWarningSuffixKey ^ nameWarningSuffixMask),
                    new Object[nameWarningArgCount]);
            flag = nameMismatchFlag;
        }

        if (!desc.getAuthors().contains(
                decryptSite5(authorIndex, authorKey ^ authorMask))) {
            AppLogger.log(decryptSite6(authorWarningIndex, authorWarningKey ^ authorWarningMask),
                    new Object[authorWarningArgCount]);
            flag = authorMismatchFlag;
        }

        if (desc.getWebsite() != null && !desc.getWebsite().equals(
                decryptSite7(websiteIndex, websiteKey ^ websiteMask))) {
            AppLogger.log(
                    decryptSite8(websiteWarningPrefixIndex, websiteWarningPrefixKey ^ websiteWarningPrefixMask)
                            + desc.getWebsite() +
                            decryptSite9(websiteWarningSuffixIndex, websiteWarningSuffixKey),
                    new Object[websiteWarningArgCount]);
            flag = websiteMismatchFlag;
        }

        return (flag & 1) != 0;
    }

    // Looked up by the name "a" from the bootstrap method d; decrypts and caches one string.
    private static String a(int index, long randomKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = randomKey ^ 0x51L ^ 0xf353cadb7bd7a7bL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100,
                                100, 105, 110, 103 }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderG.restore("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08d6\u08cc\u08d7\u08ae\u08d4\u08e3\u08c1\u08c5\u08d1\u08da\u08b5\u08dc\u08d7\u08b9\u08c6",
                                (byte) 73, 70));
            }

            byte[] bL = new byte[8];
            bL[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bL[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bL)), new IvParameterSpec(new byte[8]));
            byte[] encryptedBytes = Base64.getDecoder().decode(encrypted[index]);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            decrypted[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }

        return decrypted[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<CallSiteLinkage>(12);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap method: links each call site to the static method a.
    private static Object d(MethodHandles.Lookup caller, String site, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(
                    caller.findStatic(AntiBotGuard.class,
                            (new String(new byte[] { 97 }, StandardCharsets.UTF_8)),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderA.decrypt("\u00c9\u00eb\u00ed\u00cd\u00f1\u0110\u0108\u011e\u010a\u00d9\u0117\u010d\u011b\u0115\u00de\u0103\u0125\u0124\u011c\u0122\u011c\u00f1",
                                            (byte) 17, 66),
                                    AntiBotGuard.class.getClassLoader()))
                            .asType(type));

            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(
                    Base64StringDecoder.decode("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0472\u0468\u0473\u044a\u0470\u047f\u045d\u0461\u046d\u0476\u0451\u0478\u0473\u0455\u0462\u00fd",
                            (byte) 17, 65)
                            + site + (StringDecoderG2.unmask("\u0422", (byte) 17, 68)) + type.toString(),
                    e);
        }
    }

    private static MethodType type0() {
        Class<?>[] arr = new Class[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        return MethodType.methodType(Object.class, arr);
    }

    private static MethodType type1() {
        Class<?>[] arr = new Class[2];
        arr[0] = int.class;
        arr[1] = long.class;
        return MethodType.methodType(String.class, arr);
    }

    private static MethodHandle handle0() {
        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage holder = CallSiteLinkage.cells.get(1);
        if (holder == null) {
            try {
                java.lang.invoke.MethodHandle methodHandle = java.lang.invoke.MethodHandles.lookup()
                        .findStatic(com.prisarel.antibot.AntiBotGuard.class, "d", type0());

                holder = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(1, methodHandle,
                        null);
            } catch (ReflectiveOperationException e) {
                holder = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(1, null,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                holder = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) holder.get();
    }

    private static java.lang.String decryptSite0(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(0,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e80",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite1(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(2,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e83",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite2(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(3,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e80",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite3(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(4,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e80",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite4(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(5,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e83",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite5(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(6,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e86",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite6(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(7,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e89",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite7(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(8,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e8c",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite8(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(9,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e8f",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite9(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(10,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e92",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static java.lang.String decryptSite10(int index, long key) {

        java.lang.String v;

        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(11,
                        com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.site(handle0(), new java.lang.Object[] {
                                java.lang.invoke.MethodHandles.lookup(), "\u3e80",
                                type1() }),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = com.prisarel.antibot.AntiBotGuard.CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            v = (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);

            return v;
        } catch (java.lang.Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    // Index and key pairs for the encrypted string call sites.
    static {
        classNameKey = Long.reverse(5936827792992431744L);
        classArgsLength = Integer.reverse(0);
        versionPrefixIndex = 4096 >>> 76 | (4096 << ~76 + 1);
        versionPrefixKey = Long.reverse(-2854198679634776448L);
        versionPrefixMask = Long.reverse(-8502796096475496448L);
        separatorIndex = Integer.reverse(1073741824);
        indexMask = (-1 >>> 32) | (-1 << -32);
        separatorKey = Long.reverse(5936827792992431744L);
        errorMessageIndex = (-1073741824 >>> 158) | (-1073741824 << ~158 + 1);
        errorMessageKey = Long.reverse(5936827792992431744L);
        initialFlag = ((0 >>> 216) | (0 << ~216 + 1)) & ~0;
        nameWarningPrefixIndex = (262144 >>> 112) | (262144 << ~112 + 1);
        nameWarningPrefixKey = Long.reverse(-2854198679634776448L);
        nameWarningPrefixMask = Long.reverse(-8502796096475496448L);
        nameWarningSuffixIndex = (327680 >>> 240) | (327680 << ~240 + 1);
        nameWarningSuffixKey = Long.reverse(-2854198679634776448L);
        nameWarningSuffixMask = Long.reverse(-8502796096475496448L);
        nameWarningArgCount = 0 >>> 105 | (0 << -105);
        nameMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
        authorIndex = (50331648 >>> 55) | (50331648 << ~55 + 1);
        authorKey = Long.reverse(-2854198679634776448L);
        authorMask = Long.reverse(-8502796096475496448L);
        authorWarningIndex = Integer.reverse(-536870912);
        authorWarningKey = Long.reverse(-2854198679634776448L);
        authorWarningMask = Long.reverse(-8502796096475496448L);
        authorWarningArgCount = (0 >>> 207) | (0 << ~207 + 1);
        authorMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
        websiteIndex = (524288 >>> 16) | (524288 << ~16 + 1);
        websiteKey = Long.reverse(-2854198679634776448L);
        websiteMask = Long.reverse(-8502796096475496448L);
        websiteWarningPrefixIndex = ((1152 >>> 135) | (1152 << -135)) & ~0;
        websiteWarningPrefixKey = Long.reverse(-2854198679634776448L);
        websiteWarningPrefixMask = Long.reverse(-8502796096475496448L);
        websiteWarningSuffixIndex = ((2621440 >>> 114) | (2621440 << ~114 + 1)) & ~0;
        websiteWarningSuffixKey = Long.reverse(5936827792992431744L);
        websiteWarningArgCount = Integer.reverse(0);
        websiteMismatchFlag = ((64 >>> 70) | (64 << -70)) & ~0;
        cacheSize = Integer.reverse(-805306368);
        encryptedCount = Integer.reverse(-805306368);
        decrypted = new java.lang.String[cacheSize];
        encrypted = new java.lang.String[encryptedCount];

        initKeys();
    }

    private static void initKeys() {
        try {
            cipherSeed = 105658335291491867L;
            long key = cipherSeed ^ 0xf353cadb7bd7a7bL;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100,
                            100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encrypted[0] = StringDecoderD.decrypt("\u00ed\u00b5\u00b8\u00da\u00bd\u00dd\u00ce\u00ce\u00be\u00d6\u00e0\u00d1\u00c5\u00fa\u00d8\u00e3\u00c2\u00dd\u00ea\u00db\u00c7\u00d9\u00ee\u010d\u010e\u00e6\u00e0\u0102\u0100\u00df\u00e3\u00ee\u011a\u00f7\u0109\u00fe\u00e8\u00d7\u0111\u0115\u0102\u00e1\u00f9\u00f2\u0117\u00d9\u00f6\u00f4\u00f9\u0128\u0105\u0118\u0118\u010f\u010a\u012a\u0100\u0103\u0131\u010d\u0117\u00f1\u0123\u00f0\u0134\u00fb\u0110\u013a\u0127\u0135\u0136\u012b\u013a\u0137\u011f\u010d\u0124\u0113\u0110\u00fb\u012b\u0119\u011a\u0137\u013b\u013d\u0114\u0115",
                                (byte) 1, 66);
                        encrypted[1] = StringDecoderK.unscramble("\u041c\u0427\u03e9\u0434\u03f1\u0410\u040e\u040b\u0416\u041b\u0419\u03f2\u0413\u0410\u041e\u040a\u0430\u0419\u040e\u0435\u0444\u041e\u040b\u040c",
                                (byte) 1, 67);
                        encrypted[2] = ListTextDecoder.reveal("\u052a\u0507\u052a\u0504\u0536\u0512\u0515\u050b\u0509\u0534\u04f9\u0522\u0535\u0510\u0514\u0534\u0513\u052f\u0503\u0525\u053b\u0513\u0510\u0511",
                                (byte) 1, 69);
                        encrypted[3] = ArrayStringDecoder.unscramble("\u041b\u0425\u03fe\u0427\u0411\u0426\u0421\u03f5\u0411\u0427\u03f6\u0417\u043d\u03f4\u041c\u0432\u0417\u0441\u041e\u0419\u0433\u0410\u0401\u0410\u0438\u0441\u044a\u042a\u042a\u043c\u040c\u0443\u0429\u0445\u0411\u0428\u042c\u0434\u0421\u0412\u0455\u0444\u0424\u0418\u043c\u0437\u0430\u042b\u045d\u0437\u042c\u0459\u045b\u0454\u042b\u042c",
                                (byte) 1, 67);
                        encrypted[4] = MessageTextDecoder.reveal("\u0520\u052a\u0503\u052c\u0516\u052b\u0526\u04fa\u0516\u052c\u04fc\u0512\u050f\u052d\u051f\u0503\u053e\u04fe\u0540\u0521\u053c\u050b\u051e\u052b\u052a\u0505\u051e\u054b\u051b\u0540\u0528\u0534\u0557\u0526\u052d\u052e\u0511\u0527\u054f\u052b\u052e\u0515\u0558\u0549\u055c\u0520\u0551\u053b\u0552\u0555\u0564\u0527\u0522\u0534\u0541\u0543\u052d\u0527\u0538\u0552\u052e\u055b\u055c\u0549\u0555\u0565\u0532\u0547\u0534\u052d\u0546\u0566\u056e\u056b\u0576\u057a\u055e\u055e\u0555\u0537\u0563\u0546\u0588\u0572\u0558\u0553\u0550\u0551",
                                (byte) 1, 69);
                        encrypted[5] = HexStringDecoder.unscramble("\u0406\u0408\u0429\u0400\u0415\u03f6\u0427\u040a\u040b\u03f9\u042d\u0400",
                                (byte) 1, 67);
                        encrypted[6] = ConstantDecoder.decrypt("\u00ec\u00b8\u00ce\u00d5\u00b9\u00c7\u00f0\u00b8\u00d3\u00ef\u00bb\u00c9",
                                (byte) 1, 66);
                        encrypted[7] = HexStringDecoder.decrypt("\u00e4\u00ee\u00c7\u00f0\u00da\u00ef\u00ea\u00be\u00da\u00f0\u00c0\u00d6\u00d3\u00f1\u00e3\u00c7\u0102\u00c2\u0104\u00e5\u0100\u00cf\u00e2\u00ef\u00ee\u00c9\u00e2\u010f\u00df\u0104\u00ec\u00f8\u011b\u00ea\u00f1\u00f2\u00d5\u00eb\u0113\u00ef\u00f2\u00d9\u011b\u0110\u0116\u0115\u0127\u0113\u0127\u012a\u00e9\u00e7\u00ee\u0128\u0131\u0130\u011a\u0104\u0122\u012b\u0127\u00f3\u0130\u0106\u012d\u0108\u0134\u010c\u010d\u0110\u00ff\u0142\u00fb\u013e\u011f\u0139\u011b\u011a\u011a\u0135\u013b\u0122\u0144\u0104\u014b\u0140\u012b\u0130\u0142\u0122\u0120\u0154\u0132\u0115\u0123\u0122",
                                (byte) 1, 66);
                        encrypted[8] = LiteralDecoder.unmask("\u040e\u040c\u0429\u040a\u0427\u0410\u0409\u042c\u0421\u03f0\u03f2\u0406\u03ef\u043e\u0438\u0414\u0401\u0432\u042f\u0443\u0439\u0444\u0446\u0439\u0426\u043a\u0414\u044b\u0416\u0424\u041d\u042d",
                                (byte) 1, 68);
                        encrypted[9] = StringDecoderD.decode("\u00e4\u00ee\u00c7\u00f0\u00da\u00ef\u00ea\u00be\u00da\u00f0\u00c0\u00d6\u00d3\u00f1\u00e3\u00c7\u0102\u00c2\u0104\u00e5\u0100\u00cf\u00e2\u00ef\u00ee\u00c9\u00e2\u010f\u00df\u0104\u00ec\u00f8\u011b\u00ea\u00f1\u00f2\u00d5\u00eb\u0113\u00ef\u00f2\u00d9\u011c\u0110\u0114\u00ef\u011d\u00f6\u0108\u0115\u0121\u0119\u011f\u00f8\u00e8\u0104\u010b\u0105\u0102\u0105\u0104\u0131\u012e\u0107\u011a\u0134\u0114\u013b\u00fa\u00fa\u011b\u0111\u0118\u0144\u00ff\u0140\u0135\u0137\u0112\u0135\u0148\u0144\u010b\u0107\u010b\u0101\u013d\u0110\u0153\u012e\u0131\u0143\u0115\u0120\u0157\u010f\u014e\u0151\u0124\u0150\u015a\u0136\u0118\u0156\u015a\u015e\u0143\u0150\u0122\u0147\u0126\u013a\u0133\u0157\u0124\u012c\u0164\u0137\u0134\u0135",
                                (byte) 1, 65);
                        encrypted[10] = StringDecoderD.decode("\u00cf\u00d1\u00f2\u00c9\u00de\u00bf\u00f0\u00d3\u00d4\u00c2\u00f6\u00c9",
                                (byte) 1, 65);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderA3.unmask("\u0424\u03ec\u03ef\u0411\u03f4\u0414\u0405\u0405\u03f5\u040d\u0417\u0408\u03fc\u0431\u040f\u041a\u03f9\u0414\u0421\u0412\u03fe\u0410\u0425\u0444\u0445\u041d\u0417\u0439\u0437\u0416\u041a\u0425\u0451\u042e\u0440\u0435\u041f\u040e\u0448\u044c\u0439\u0418\u0430\u0429\u044e\u0410\u042d\u042b\u0430\u045f\u043c\u044f\u044f\u0446\u0441\u0461\u0437\u043a\u0468\u0444\u044e\u0428\u045a\u0427\u046b\u0432\u0447\u0471\u045e\u046c\u046d\u0462\u0471\u046e\u0455\u0479\u043c\u046d\u0438\u0474\u045f\u046f\u0435\u045e\u0458\u0474\u044b\u044c",
                                (byte) 1, 68);
                        encrypted[1] = StringDecoderD.reveal("\u0521\u052c\u04ee\u0539\u04f6\u0515\u0513\u0510\u051b\u0520\u051e\u0535\u051f\u0541\u051d\u0517\u0506\u051b\u0543\u0544\u051b\u0513\u0510\u0511",
                                (byte) 1, 69);
                        encrypted[2] = CommandTextDecoder.reveal("\u052a\u0507\u052a\u0504\u0536\u0512\u0515\u050b\u0509\u0534\u04f7\u0509\u0523\u050e\u0532\u051e\u050e\u0546\u0520\u0500\u0545\u0513\u0510\u0511",
                                (byte) 1, 69);
                        encrypted[3] = CipherStringDecoder.unscramble("\u041b\u0425\u03fe\u0427\u0411\u0426\u0421\u03f5\u0411\u0427\u03f6\u0417\u043d\u03f4\u041c\u0432\u0417\u0441\u041e\u0419\u0433\u0410\u0401\u0410\u0438\u0441\u044a\u042a\u042a\u043c\u040c\u0443\u0429\u0445\u0411\u0428\u042c\u0434\u0421\u0412\u0455\u0444\u0426\u0414\u0432\u0458\u041e\u0433\u0451\u0456\u041f\u0458\u043e\u0454\u042b\u042c",
                                (byte) 1, 67);
                        encrypted[4] = ErrorStringDecoder.unscramble("\u041b\u0425\u03fe\u0427\u0411\u0426\u0421\u03f5\u0411\u0427\u03f7\u040d\u040a\u0428\u041a\u03fe\u0439\u03f9\u043b\u041c\u0437\u0406\u0419\u0426\u0425\u0400\u0419\u0446\u0416\u043b\u0423\u042f\u0452\u0421\u0428\u0429\u040c\u0422\u044a\u0426\u0429\u0410\u0453\u0444\u0457\u041b\u044c\u0436\u044d\u0450\u045f\u0422\u041d\u042f\u043c\u043e\u0428\u0422\u0433\u044d\u0429\u0456\u0457\u0444\u0450\u0460\u042d\u0442\u042f\u0428\u0441\u0461\u0469\u0466\u0473\u0479\u0448\u0448\u045d\u0454\u0461\u0481\u0464\u0464\u0485\u044e\u044b\u044c",
                                (byte) 1, 67);
                        encrypted[5] = StringDecoderK.reveal("\u0513\u04ef\u0537\u050b\u04f1\u0523\u0539\u04f8\u0508\u052b\u0514\u0505",
                                (byte) 1, 69);
                        encrypted[6] = ResourceStringDecoder.unmask("\u0401\u03fc\u041e\u040e\u0404\u0404\u040a\u03f6\u0424\u0426\u0415\u040b\u0410\u0419\u03ff\u043b\u0431\u042e\u040f\u0415\u0437\u0444\u040b\u040c",
                                (byte) 1, 68);
                        encrypted[7] = ListTextDecoder.decode("\u00e4\u00ee\u00c7\u00f0\u00da\u00ef\u00ea\u00be\u00da\u00f0\u00c0\u00d6\u00d3\u00f1\u00e3\u00c7\u0102\u00c2\u0104\u00e5\u0100\u00cf\u00e2\u00ef\u00ee\u00c9\u00e2\u010f\u00df\u0104\u00ec\u00f8\u011b\u00ea\u00f1\u00f2\u00d5\u00eb\u0113\u00ef\u00f2\u00d9\u011b\u0110\u0116\u0115\u0127\u0113\u0127\u012a\u00e9\u00e7\u00ee\u0128\u0131\u0130\u011a\u0104\u0122\u012b\u0127\u00f3\u0130\u0106\u012d\u0108\u0134\u010c\u010d\u0110\u00ff\u0142\u00fb\u013e\u011f\u0139\u011b\u011a\u011a\u0135\u013b\u0122\u0144\u0104\u014b\u0141\u010b\u0132\u014d\u010b\u0106\u0113\u014a\u0140\u010e\u0118\u014b\u0144\u013b\u0136\u0134\u013a\u0153\u011e\u0158\u011c\u013c\u0129",
                                (byte) 1, 65);
                        encrypted[8] = StringDecoderG.restore("\u0513\u0511\u052e\u050f\u052c\u0515\u050e\u0531\u0526\u04f5\u04f7\u050b\u04f4\u0543\u053d\u0519\u0506\u0537\u0534\u0548\u053e\u0506\u053d\u051b\u053e\u052a\u0507\u0549\u0540\u054b\u052b\u052e\u051f\u0558\u0529\u0556\u0531\u0511\u0519\u0558\u0526\u051b\u054a\u0525",
                                (byte) 1, 70);
                        encrypted[9] = SymbolDecoder.unmask("\u041b\u0425\u03fe\u0427\u0411\u0426\u0421\u03f5\u0411\u0427\u03f7\u040d\u040a\u0428\u041a\u03fe\u0439\u03f9\u043b\u041c\u0437\u0406\u0419\u0426\u0425\u0400\u0419\u0446\u0416\u043b\u0423\u042f\u0452\u0421\u0428\u0429\u040c\u0422\u044a\u0426\u0429\u0410\u0453\u0447\u044b\u0426\u0454\u042d\u043f\u044c\u0458\u0450\u0456\u042f\u041f\u043b\u0442\u043c\u0439\u043c\u043b\u0468\u0465\u043e\u0451\u046b\u044b\u0472\u0431\u0431\u0452\u0448\u044f\u047b\u0436\u0477\u046c\u046e\u0449\u046c\u047f\u047b\u0442\u043e\u0442\u0438\u0474\u0447\u048a\u0465\u0468\u047a\u044c\u0457\u048e\u0446\u0485\u0488\u045b\u0487\u0491\u046d\u044f\u048d\u0491\u0495\u047a\u046e\u046f\u048a\u0455\u0491\u0472\u0482\u0473\u0481\u048d\u04a4\u046b\u046c",
                                (byte) 1, 68);
                        encrypted[10] = ByteStringDecoder.unscramble("\u0402\u0408\u03f1\u0424\u0408\u0417\u0430\u040c\u042c\u0412\u0424\u03fc\u040e\u043c\u03f5\u0433\u042a\u0435\u040f\u0412\u040d\u040e\u040b\u040c",
                                (byte) 1, 67);
                        break;
                    case 2:
                        encrypted[0] = ByteStringDecoder.decode("\u00d1\u00ce\u00b6\u00c6\u00d8\u00b8\u00b6\u00d8\u00cb\u00e2\u00ee\u00c9",
                                (byte) 1, 65);
                        break;
                    case 4:
                        encrypted[0] = StringDecoderG.reveal("\u0525\u0508\u052f\u0538\u052a\u053a\u0525\u050d\u0517\u04ff\u053c\u052c\u053c\u0502\u0502\u053c\u0535\u053f\u0500\u0511\u054a\u0539\u0510\u0511",
                                (byte) 1, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Generated
    public AntiBotGuard(BukkitBootstrap plugin) {
        this.plugin = plugin;
    }

}
