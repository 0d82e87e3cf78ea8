package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

final class BotPlugin implements AntiBotPlugin {

    private static long nameMismatchSuffixKey;
    private static int initFailureIndex;
    private static String[] decrypted;
    final AntiBotPlugin2 delegate;
    private static int authorFailScore;
    private static int websiteFailScore;
    private static int authorIndexMask;
    private static int versionSeparatorIndex;
    private static int websiteSuffixIndex;
    private static long websitePrefixMask;
    private static int versionPrefixIndex = (0 >>> 214 | 0 << -214) & ~0;
    private static long versionSeparatorMask;
    private static int initialScore;
    private static long websiteSuffixKey;
    private static int authorIndex;
    private static int nameMismatchIndex;
    private static int nameMismatchIndexMask;
    private static long versionPrefixMask;
    private static int nameFailScore;
    private static long versionSeparatorKey;
    private static long websiteSuffixMask;
    private static int decryptedCount;
    private static long initFailureKey;
    private static int authorMismatchIndexMask;
    private static int nameMismatchSuffixIndex;
    private static long authorKey;
    private static long keySeed;
    private static int authorMismatchIndex;
    private static int encryptedCount;
    private static long nameMismatchKey;
    private static long websiteKey;
    private static long authorMismatchKey;
    private static int websiteIndex;
    private static int websitePrefixIndex;
    private static long websitePrefixKey;
    private static long versionPrefixKey = Long.reverse(-4369037595193362871L);
    private static String[] encrypted;

    static {
        versionPrefixMask = Long.reverse(-2738188573441261568L);
        versionSeparatorIndex = 1 >>> 0 | 1 << -0;
        versionSeparatorKey = Long.reverse(-4369037595193362871L);
        versionSeparatorMask = Long.reverse(-2738188573441261568L);
        initFailureIndex = Integer.reverse(1073741824);
        initFailureKey = Long.reverse(1827915492068439625L);
        initialScore = 0 >>> 128 | 0 << -128;
        nameMismatchIndex = (-2147483647 >>> 255 | -2147483647 << ~255 + 1) & ~0;
        nameMismatchIndexMask = Integer.reverse(-1);
        nameMismatchKey = Long.reverse(1827915492068439625L);
        nameMismatchSuffixIndex = (16777216 >>> 118 | 16777216 << -118) & ~0;
        nameMismatchSuffixKey = Long.reverse(1827915492068439625L);
        nameFailScore = 4 >>> 226 | 4 << ~226 + 1;
        authorIndex = 20480 >>> 204 | 20480 << ~204 + 1;
        authorIndexMask = -1 >>> 33 | -1 << -33;
        authorKey = Long.reverse(1827915492068439625L);
        authorMismatchIndex = (196608 >>> 175 | 196608 << ~175 + 1) & ~0;
        authorMismatchIndexMask = Integer.reverse(-1);
        authorMismatchKey = Long.reverse(1827915492068439625L);
        authorFailScore = 536870912 >>> 157 | 536870912 << ~157 + 1;
        websiteIndex = Integer.reverse(-536870912);
        websiteKey = Long.reverse(1827915492068439625L);
        websitePrefixIndex = Integer.reverse(268435456);
        websitePrefixKey = Long.reverse(-4369037595193362871L);
        websitePrefixMask = Long.reverse(-2738188573441261568L);
        websiteSuffixIndex = Integer.reverse(-1879048192);
        websiteSuffixKey = Long.reverse(-4369037595193362871L);
        websiteSuffixMask = Long.reverse(-2738188573441261568L);
        websiteFailScore = (33554432 >>> 153 | 33554432 << ~153 + 1) & ~0;
        decryptedCount = Integer.reverse(1342177280);
        encryptedCount = 5120 >>> 137 | 5120 << -137;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadEncryptedStrings();
    }

    @Generated
    public BotPlugin(AntiBotPlugin2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public ObjectConsumer getListener() {
        return new CommandBlocker(this.delegate);
    }

    @Override
    public DataFileSource[] getEntries() {
        return this.delegate.createEmptyArray();
    }

    @Override
    public PluginLogger getStorage() {
        return new ChannelRegistrar3(this.delegate);
    }

    @Override
    public void initialize() {
        try {
            if (ServerVersion.current().isAtLeast(ServerVersion.BASELINE)) {
                ServerVersion.current();
                ServerBootstrap.start();
                ConfigLoader.load();
                RuntimeState.current();
                StartupStage.values();
                ReflectionBridge.warmUp();
            }
            ServerBridge.bind(this.delegate);
        } catch (Throwable e) {
            throw new RuntimeException(initFailureMessage(initFailureIndex, initFailureKey), e);
        }
    }

    @Override
    public ObjectConsumer getServerAdapter() {
        return new PlayerSessionListener(this.delegate.getServer());
    }

    @Override
    public AntiBotMessage getPluginInfo() {
        Server server = this.delegate.getServer();
        return new AntiBotMessage(
                server.getName(),
                server.getVersion(),
                versionPrefix(versionPrefixIndex, versionPrefixKey ^ versionPrefixMask) +
                        server.getBukkitVersion() + versionSeparator(versionSeparatorIndex,
                        versionSeparatorKey ^ versionSeparatorMask) + server.getVersion(),
                ActivationState.hitResult,
                RuntimeState.current().getPatch());
    }

    @Override
    public void unload() {
        this.delegate.postEnable();
    }

    // Decrypts the string stored at the given index once and caches the result.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        l = l ^ 0x5b;
        l = l ^ 0xcd6c887be4888261L;
        if (decrypted[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(XorStringDecoder.decode("", (byte) 0x1a, 0x43));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((l << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decrypted[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[n])), StandardCharsets.UTF_8);
        }
        return decrypted[n];
    }

    @Override
    public boolean verifyDescription(String name) {
        int score = initialScore;

        PluginDescriptionFile description = this.delegate.getBukkitLoader().getDescription();
        if (!description.getName().equals(name)) {
            ErrorLogger.log(nameMismatchPrefix(nameMismatchIndex & nameMismatchIndexMask, nameMismatchKey)
                    + this.delegate.getBukkitLoader().getName()
                    + nameMismatchSuffix(nameMismatchSuffixIndex, nameMismatchSuffixKey));
            score = nameFailScore;
        }

        if (!description.getAuthors().contains(expectedAuthor(authorIndex & authorIndexMask, authorKey))) {
            ErrorLogger.log(authorMismatchMessage(authorMismatchIndex & authorMismatchIndexMask, authorMismatchKey));
            score = authorFailScore;
        }

        if (description.getWebsite() != null
                && !description.getWebsite().equals(expectedWebsite(websiteIndex, websiteKey))) {
            ErrorLogger.log(
                    websiteMismatchPrefix(websitePrefixIndex, websitePrefixKey ^ websitePrefixMask)
                            + description.getWebsite()
                            + websiteMismatchSuffix(websiteSuffixIndex, websiteSuffixKey ^ websiteSuffixMask));
            score = websiteFailScore;
        }
        return (score & 0x1) != 0;
    }

    @Override
    public void stop() {
        this.delegate.tickRuntime();
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = -7895878832640460093L;
            long key = (keySeed ^ 0xcd6c887be4888261L);
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 2: {
                        encrypted[0] = ExtraStrings.unscramble("", (byte) 0x30, 0x41);
                        break;
                    }
                    case 4: {
                        encrypted[0] = BlacklistTexts.unmask("", (byte) 0x30, 0x45);
                        break;
                    }
                    case 0: {
                        encrypted[0] = XorStringDecoder.decode("", (byte) 0x30,
                                0x43);
                        encrypted[1] = BlacklistTexts.decode("", (byte) 0x30,
                                0x43);
                        encrypted[2] = ResourceStrings.unmask("", (byte) 0x30,
                                0x45);
                        encrypted[3] = AddressStrings.decrypt("", (byte) 0x30,
                                0x44);
                        encrypted[4] = MessageTable.unmask("", (byte) 0x30,
                                0x45);
                        encrypted[5] = MessageTable.decrypt("", (byte) 0x30,
                                0x44);
                        encrypted[6] = TextCipher.unscramble("", (byte) 0x30,
                                0x41);
                        encrypted[7] = LabelStrings.reveal("", (byte) 0x30,
                                0x46);
                        encrypted[8] = TextCipher.unmask("", (byte) 0x30,
                                0x45);
                        encrypted[9] = TextCipher.unmask("", (byte) 0x30,
                                0x45);
                        break;
                    }
                    case 1: {
                        encrypted[0] = TextCipher.decrypt("", (byte) 0x30,
                                0x44);
                        encrypted[1] = MessageTable.reveal("", (byte) 0x30,
                                0x46);
                        encrypted[2] = TextCipher.decrypt("", (byte) 0x30,
                                0x44);
                        encrypted[3] = ConfigTexts.decrypt("", (byte) 0x30,
                                0x44);
                        encrypted[4] = NoticeStrings.reveal("", (byte) 0x30,
                                0x46);
                        encrypted[5] = PromptStrings.reveal("", (byte) 0x30,
                                0x46);
                        encrypted[6] = MessageStrings.decrypt("", (byte) 0x30,
                                0x44);
                        encrypted[7] = DescriptorStrings.reveal("", (byte) 0x30,
                                0x46);
                        encrypted[8] = MessageStrings.unmask("", (byte) 0x30,
                                0x45);
                        encrypted[9] = CaptionStrings.reveal("", (byte) 0x30,
                                0x46);
                        break;
                    }
                }
            }

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public PluginHandle createPluginHandle() {
        return new SchedulerAdapter(this.delegate.getBukkitLoader());
    }

    @Override
    public DataStore createDataStore() {
        return new YamlConfigAdapter(this);
    }

    @Override
    public PlayerLookup createPlayerLookup() {
        Server server = this.delegate.getServer();
        return new BukkitServerAdapter(server,
                ConsoleCommandSenderWrapper.of(server, server.getConsoleSender()));
    }

    // Bootstrap method that links a call site to the string decryption method.
    @SuppressWarnings("unused")
    private static Object bootstrap(Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(BotPlugin.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unmask("", (byte) 0x7e, 0x45),
                            BotPlugin.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decrypt("", (byte) 0x7e, 0x44) + name
                    + TypeErrorStrings.decode("", (byte) 0x7e, 0x43) + type.toString(), e);
        }
    }

    @Override
    public void flush() {
        this.delegate.flush();
    }

    @Override
    public void refresh() {
        this.delegate.refresh();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    private static String initFailureMessage(int n, long l) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(BotPlugin.class, new String(), bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String versionPrefix(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String versionSeparator(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String nameMismatchPrefix(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String nameMismatchSuffix(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String expectedAuthor(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String authorMismatchMessage(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String expectedWebsite(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String websiteMismatchPrefix(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String websiteMismatchSuffix(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object lookup, Object a, Object type) {
            try {
                Object result = bootstrap.invokeWithArguments(lookup, a, type);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object lookup, Object a, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(lookup, a, type));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
