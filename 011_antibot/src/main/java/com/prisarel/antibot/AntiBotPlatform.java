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

final class AntiBotPlatform implements AntiBotListener {

    final PluginBootstrap counters;

    @Generated
    public AntiBotPlatform(PluginBootstrap counters) {
        this.counters = counters;
    }

    @Override
    public ChannelCallback getPlayerState() {
        return new LoginQuitListener(counters.getServer());
    }

    @Override
    public ChannelCallback getStatus() {
        return new CommandBlocker(counters);
    }

    @Override
    public ChallengeProvider getChallenges() {
        return new YamlConfigAdapter(this);
    }

    @Override
    public StringDecryptor getConfig() {
        Server server = counters.getServer();
        return new StringDecryptor(
                server.getName(),
                server.getVersion(),
                versionPrefixText(versionPrefixIndex, versionPrefixKey ^ versionPrefixMask) + server.getBukkitVersion()
                        + versionSeparatorText(versionSeparatorIndex, versionSeparatorKey) + server.getVersion(),
                BridgeConstants.zeroOffset,
                VersionInfo.getVersion().getPatch()
        );
    }

    @Override
    public TaskScheduler getConnections() {
        return new SchedulerFacade(counters.getPlugin());
    }

    @Override
    public StorageTarget[] getPlayers() {
        return counters.getStorageTargets();
    }

    @Override
    public MessageHandler getSession() {
        return new ChannelRegistrar3(counters);
    }

    @Override
    public EntityRegistry getResult() {
        Server server = counters.getServer();
        return new PluginPlatform(server, ConsoleSenderWrapper.wrap(server, server.getConsoleSender()));
    }

    @Override
    public void pause() {
        try {
            Version version = Version.getCurrent();
            if (version.isAtLeast(Version.SUPPORTED_VERSION_Q)) {
                Version.getCurrent();
                UploadConstants.getInstance();
                MessageSender.start();
                VersionInfo.getVersion();
                ConnectionMode.values();
                ClassResolver.clear();
            }

            MainThreadScheduler.setScheduler(counters);
        } catch (Throwable e) {
            throw new RuntimeException(loadErrorText(loadErrorIndex, loadErrorKey ^ loadErrorMask), e);
        }
    }

    @Override
    public void start() {
        counters.start();
    }

    @Override
    public void stop() {
        counters.stop();
    }

    @Override
    public void flush() {
        counters.flush();
    }

    @Override
    public void reset() {
        counters.reset();
    }

    @Override
    public boolean isBlocked(String pluginName) {
        // Any mismatch in the plugin description sets the lowest bit
        int state = intactState;
        PluginDescriptionFile description = counters.getPlugin().getDescription();
        if (!description.getName().equals(pluginName)) {
            ErrorLogger.log(nameWarningPrefixText(nameWarningPrefixIndex, nameWarningPrefixKey) + counters.getPlugin().getName()
                    + nameWarningSuffixText(nameWarningSuffixIndex, nameWarningSuffixKey));
            state = nameMismatchFlag;
        }

        if (!description.getAuthors().contains(authorText(authorIndex, authorKey ^ authorMask))) {
            ErrorLogger.log(authorWarningText(authorWarningIndex, authorWarningKey ^ authorWarningMask));
            state = authorMismatchFlag;
        }

        if (description.getWebsite() != null && !description.getWebsite().equals(websiteText(websiteIndex & indexMask, websiteKey))) {
            ErrorLogger.log(websiteWarningPrefixText(websiteWarningPrefixIndex, websiteWarningPrefixKey ^ websiteWarningPrefixMask)
                    + description.getWebsite()
                    + websiteWarningSuffixText(websiteWarningSuffixIndex, websiteWarningSuffixKey ^ websiteWarningSuffixMask));
            state = websiteMismatchFlag;
        }

        return (state & 1) != 0;
    }

    private static int versionPrefixIndex = 0 >>> 75 | 0 << -75;
    private static long versionPrefixKey = Long.reverse(2464461988669590481L);
    private static long versionPrefixMask = Long.reverse(8791026472627208192L);
    private static int versionSeparatorIndex = (131072 >>> 241 | 131072 << -241) & ~0;
    private static long versionSeparatorKey = Long.reverse(6355572066717699025L);
    private static int loadErrorIndex = 256 >>> 71 | 256 << ~71 + 1;
    private static long loadErrorKey = Long.reverse(2464461988669590481L);
    private static long loadErrorMask = Long.reverse(8791026472627208192L);
    private static int intactState = 0 >>> 121 | 0 << ~121 + 1;
    private static int nameWarningPrefixIndex = Integer.reverse(-1073741824);
    private static long nameWarningPrefixKey = Long.reverse(6355572066717699025L);
    private static int nameWarningSuffixIndex = Integer.reverse(536870912);
    private static long nameWarningSuffixKey = Long.reverse(6355572066717699025L);
    private static int nameMismatchFlag = 33554432 >>> 249 | 33554432 << -249;
    private static int authorIndex = 40 >>> 195 | 40 << -195;
    private static long authorKey = Long.reverse(2464461988669590481L);
    private static long authorMask = Long.reverse(8791026472627208192L);
    private static int authorWarningIndex = 50331648 >>> 247 | 50331648 << ~247 + 1;
    private static long authorWarningKey = Long.reverse(2464461988669590481L);
    private static long authorWarningMask = Long.reverse(8791026472627208192L);
    private static int authorMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int websiteIndex = Integer.reverse(-536870912);
    private static int indexMask = Integer.reverse(-1);
    private static long websiteKey = Long.reverse(6355572066717699025L);
    private static int websiteWarningPrefixIndex = 65536 >>> 77 | 65536 << ~77 + 1;
    private static long websiteWarningPrefixKey = Long.reverse(2464461988669590481L);
    private static long websiteWarningPrefixMask = Long.reverse(8791026472627208192L);
    private static int websiteWarningSuffixIndex = (1179648 >>> 81 | 1179648 << -81) & ~0;
    private static long websiteWarningSuffixKey = Long.reverse(2464461988669590481L);
    private static long websiteWarningSuffixMask = Long.reverse(8791026472627208192L);
    private static int websiteMismatchFlag = (2097152 >>> 245 | 2097152 << -245) & ~0;
    private static int cacheSize = Integer.reverse(1342177280);
    private static int encryptedCount = Integer.reverse(1342177280);
    // Decrypted strings, filled lazily
    private static String[] decryptedStrings = new String[cacheSize];
    // Base64 encoded ciphertexts
    private static String[] firstFilter = new String[encryptedCount];
    private static long cipherKeySeed;

    // Looked up by name from the call site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x5eL ^ 0x27c723b1a1f36da3L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE.decode("", (byte) 1, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(firstFilter[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            cipherKeySeed = -8371812749551743932L;
            long key = cipherKeySeed ^ 0x27c723b1a1f36da3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        firstFilter[0] = MessageDecoder.decode("", (byte) 85, 66);
                        firstFilter[1] = StringDecoderB.decode("", (byte) 85, 67);
                        firstFilter[2] = CipherStringDecoder.decode("", (byte) 85, 68);
                        firstFilter[3] = ChannelDecoder.decode("", (byte) 85, 68);
                        firstFilter[4] = CipherStringDecoder.reveal("", (byte) 85, 69);
                        firstFilter[5] = StringDecoder13.decode("", (byte) 85, 65);
                        firstFilter[6] = DescriptorDecoder.decode("", (byte) 85, 69);
                        firstFilter[7] = StringDecoderC4.decode("", (byte) 85, 67);
                        firstFilter[8] = StringDecoderC2.decode("", (byte) 85, 67);
                        firstFilter[9] = StringDecoderD2.decode("", (byte) 85, 66);
                        break;
                    case 1:
                        firstFilter[0] = StringDecoderC2.decode("", (byte) 85, 67);
                        firstFilter[1] = CipherStringDecoder.reveal("", (byte) 85, 69);
                        firstFilter[2] = CipherStringDecoder.restore("", (byte) 85, 70);
                        firstFilter[3] = CipherDecoder.decode("", (byte) 85, 70);
                        firstFilter[4] = StringDecoderE2.decode("", (byte) 85, 69);
                        firstFilter[5] = StringDecoderL.decode("", (byte) 85, 65);
                        firstFilter[6] = StringDecoderB4.decode("", (byte) 85, 69);
                        firstFilter[7] = StringDecoderB.reveal("", (byte) 85, 69);
                        firstFilter[8] = CipherDecoder.unscramble("", (byte) 85, 67);
                        firstFilter[9] = StringDecoderF2.decode("", (byte) 85, 69);
                        break;
                    case 2:
                        firstFilter[0] = StringCipherD.decode("", (byte) 85, 70);
                        break;
                    case 4:
                        firstFilter[0] = CipherDecoder.unpack("", (byte) 85, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static {
        initEncryptedStrings();
    }

    // Links the string call sites to the decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlatform.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureText.decode("", (byte) 75, 69),
                            AntiBotPlatform.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.unmask("", (byte) 75, 68) + name
                    + LinkMessages.decode("", (byte) 75, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String versionPrefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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
                        MethodHandles.lookup().findStatic(AntiBotPlatform.class, "", bootstrapType()),
                        null);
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

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String versionSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String loadErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String nameWarningPrefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String nameWarningSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String authorText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String authorWarningText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String websiteText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String websiteWarningPrefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String websiteWarningSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    // Caches each linked call site, or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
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
