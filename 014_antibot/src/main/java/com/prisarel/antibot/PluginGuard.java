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

final class PluginGuard implements ChallengeHandler {

    final AntiBotLoader delegate;

    // index and key parts handed to the string decryption call sites
    private static int stopErrorIndex;
    private static long stopErrorSeed;
    private static long stopErrorMask;
    private static int nameWarningIndex;
    private static int nameWarningIndexMask;
    private static long nameWarningSeed;
    private static int nameWarningSuffixIndex;
    private static int nameWarningSuffixIndexMask;
    private static long nameWarningSuffixSeed;
    private static int authorIndex;
    private static long authorSeed;
    private static long authorMask;
    private static int authorWarningIndex;
    private static int authorWarningIndexMask;
    private static long authorWarningSeed;
    private static int websiteIndex;
    private static long websiteSeed;
    private static long websiteMask;
    private static int websiteWarningIndex;
    private static int websiteWarningIndexMask;
    private static long websiteWarningSeed;
    private static int websiteWarningSuffixIndex;
    private static long websiteWarningSuffixSeed;
    private static long websiteWarningSuffixMask;
    private static int listenerClassIndex = Integer.reverse(0);
    private static long listenerClassSeed = Long.reverse(5132423950414822L);
    private static long listenerClassMask;
    private static int versionPrefixIndex;
    private static long versionPrefixSeed;
    private static long versionPrefixMask;
    private static int versionSeparatorIndex;
    private static long versionSeparatorSeed;
    private static long versionSeparatorMask;

    private static long cipherKey;
    private static String[] decryptCache;
    private static String[] decodedStrings;

    static {
        listenerClassMask = Long.reverse(-5476377146882523136L);
        versionPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        versionPrefixSeed = Long.reverse(5132423950414822L);
        versionPrefixMask = Long.reverse(-5476377146882523136L);
        versionSeparatorIndex = Integer.reverse(1073741824);
        versionSeparatorSeed = Long.reverse(5132423950414822L);
        versionSeparatorMask = Long.reverse(-5476377146882523136L);
        stopErrorIndex = (24 >>> 67 | 24 << -67) & ~0;
        stopErrorSeed = Long.reverse(5132423950414822L);
        stopErrorMask = Long.reverse(-5476377146882523136L);
        nameWarningIndex = Integer.reverse(536870912);
        nameWarningIndexMask = -1 >>> 180 | -1 << ~180 + 1;
        nameWarningSeed = Long.reverse(-5471244722932108314L);
        nameWarningSuffixIndex = Integer.reverse(-1610612736);
        nameWarningSuffixIndexMask = (-1 >>> 7 | -1 << -7) & ~0;
        nameWarningSuffixSeed = Long.reverse(-5471244722932108314L);
        authorIndex = 393216 >>> 48 | 393216 << ~48 + 1;
        authorSeed = Long.reverse(5132423950414822L);
        authorMask = Long.reverse(-5476377146882523136L);
        authorWarningIndex = (7 >>> 32 | 7 << ~32 + 1) & ~0;
        authorWarningIndexMask = (-1 >>> 99 | -1 << -99) & ~0;
        authorWarningSeed = Long.reverse(-5471244722932108314L);
        websiteIndex = (536870912 >>> 122 | 536870912 << -122) & ~0;
        websiteSeed = Long.reverse(5132423950414822L);
        websiteMask = Long.reverse(-5476377146882523136L);
        websiteWarningIndex = Integer.reverse(-1879048192);
        websiteWarningIndexMask = Integer.reverse(-1);
        websiteWarningSeed = Long.reverse(-5471244722932108314L);
        websiteWarningSuffixIndex = 1280 >>> 71 | 1280 << -71;
        websiteWarningSuffixSeed = Long.reverse(5132423950414822L);
        websiteWarningSuffixMask = Long.reverse(-5476377146882523136L);
        decryptCache = new String[11];
        decodedStrings = new String[11];
        initStrings();
    }

    @Override
    public void start() {
        this.delegate.onStop();
    }

    @Override
    public void flush() {
        this.delegate.onDisable();
    }

    @Override
    public ConfigAccessor getSettings() {
        return new YamlConfigAdapter(this);
    }

    @Override
    public TaskScheduler configure(boolean b) {
        return BukkitCompat.isPaperServer()
                ? new BukkitTaskExecutor(delegate.getConfig2(), b)
                : new TaskRunner(delegate.getConfig2(), b);
    }

    @Override
    public void stop() {
        try {
            if (ServerVersion.current().isAtLeast(ServerVersion.TARGET_VERSION)) {
                // results are discarded; the calls only load these classes
                ServerVersion.current();
                PlayerNotifier.getInstance();
                PlayerMessenger.instance();
                PluginVersion.get();
                PreloadedEnum.values();
                SoundReflectionBridge.noop();
            }
            BukkitCompat.setScheduler(this.delegate);
        } catch (Throwable e) {
            throw new RuntimeException(linkedString0(stopErrorIndex, stopErrorSeed ^ stopErrorMask), e);
        }
    }

    @Override
    public DataFileNaming[] getPlugins() {
        return this.delegate.createPacketArray();
    }

    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginGuard.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC5.decodeA("", (byte)40, 65), PluginGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.decodeA("", (byte)40, 65) + name + StringDecoderK.decodeD("", (byte)40, 68) + type.toString(), e);
        }
    }

    @Override
    public void reset() {
        this.delegate.onEnable();
    }

    @Override
    public boolean hasPermission(String b) {
        // becomes true once any of the description checks below fails
        boolean bool = false;
        PluginDescriptionFile pdf = this.delegate.getConfig2().getDescription();
        if (!pdf.getName().equals(b)) {
            Logger2.log(linkedString1(nameWarningIndex & nameWarningIndexMask, nameWarningSeed) + this.delegate.getConfig2().getName() + linkedString2(nameWarningSuffixIndex & nameWarningSuffixIndexMask, nameWarningSuffixSeed));
            bool = true;
        }
        if (!pdf.getAuthors().contains(linkedString3(authorIndex, authorSeed ^ authorMask))) {
            Logger2.log(linkedString4(authorWarningIndex & authorWarningIndexMask, authorWarningSeed));
            bool = true;
        }
        if (pdf.getWebsite() != null && !(pdf.getWebsite().equals(linkedString5(websiteIndex, websiteSeed ^ websiteMask)))) {
            Logger2.log(linkedString6(websiteWarningIndex & websiteWarningIndexMask, websiteWarningSeed) + pdf.getWebsite() + linkedString7(websiteWarningSuffixIndex, websiteWarningSuffixSeed ^ websiteWarningSuffixMask));
            bool = true;
        }
        return bool;
    }

    @Generated
    public PluginGuard(AntiBotLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public void refresh() {
        this.delegate.onReload();
    }

    @Override
    public ObjectHandler getSecondaryHandler() {
        return ServerVersion.current().isAtLeast(ServerVersion.TARGET_PATCH) && ArgumentMatcher.isClassAvailable(linkedString8(listenerClassIndex, listenerClassSeed ^ listenerClassMask), new String[0]) ? new PlayerSessionListener(this.delegate, this.delegate.getServer2()) : new SessionLoginListener(this.delegate, this.delegate.getServer2());
    }

    @Override
    public ProfileRegistry getConfig() {
        Server server = this.delegate.getServer2();
        return new PlatformAdapter(this.delegate, server, BukkitConsoleSender.wrap(server, server.getConsoleSender()));
    }

    @Override
    public ObjectHandler getPrimaryHandler() {
        return new CommandListener(this.delegate);
    }

    @Override
    public PayloadCodec getStorage() {
        return new ChannelRegistrar3(this.delegate);
    }

    @Override
    public AntiBotCipherText getScheduler() {
        Server server = this.delegate.getServer2();
        return new AntiBotCipherText(server.getName(), server.getVersion(), linkedString9(versionPrefixIndex, versionPrefixSeed ^ versionPrefixMask) + server.getBukkitVersion() + linkedString10(versionSeparatorIndex, versionSeparatorSeed ^ versionSeparatorMask) + server.getVersion(), BotCheckSettings.platform, PluginVersion.get().describe());
    }

    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long masterMask = 0x5b6408a2332e58e1L;
        long key = seed ^ 0x2dL ^ masterMask;
        if (decryptCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decodeC("", (byte)20, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte)(key << 8 * j >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[i])), StandardCharsets.UTF_8);
        }

        return decryptCache[i];
    }

    private static void initStrings() {
        try {
            cipherKey = 7479747022398703616L;
            long masterMask = 0x5b6408a2332e58e1L;
            long key = cipherKey ^ masterMask;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte)(key << 8 * j >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int keyIndex = 1;
            for (int i = 0; i < keyIndex; i++) {
                switch (i) {
                    case 0:
                        decodedStrings[0] = StringDecoderA.decodeA("", (byte)25, 65);
                        decodedStrings[1] = StringDecoder2.decodeE("", (byte)25, 69);
                        decodedStrings[2] = StringDecoderH.decodeD("", (byte)25, 68);
                        decodedStrings[3] = StringDecryptorG.decodeC("", (byte)25, 67);
                        decodedStrings[4] = StringDecoderC.decodeA("", (byte)25, 65);
                        decodedStrings[5] = StringDecryptorE.decodeD("", (byte)25, 68);
                        decodedStrings[6] = StringDecoder2.decodeB("", (byte)25, 66);
                        decodedStrings[7] = StringDecoderF.decodeB("", (byte)25, 66);
                        decodedStrings[8] = StringDecryptorE2.decodeE("", (byte)25, 69);
                        decodedStrings[9] = StringDecoderB.decodeF("", (byte)25, 70);
                        decodedStrings[10] = StringDecoder2.decodeF("", (byte)25, 70);
                        break;
                    case 1:
                        decodedStrings[0] = StringDecoder13.decodeE("", (byte)25, 69);
                        decodedStrings[1] = StringDecoderB2.decodeF("", (byte)25, 70);
                        decodedStrings[2] = StringDecoderK.decodeA("", (byte)25, 65);
                        decodedStrings[3] = StringDecryptorE2.decodeC("", (byte)25, 67);
                        decodedStrings[4] = StringDecoderK.decodeE("", (byte)25, 69);
                        decodedStrings[5] = DescriptorDecoder.decodeB("", (byte)25, 66);
                        decodedStrings[6] = ByteStringDecoder.decodeB("", (byte)25, 66);
                        decodedStrings[7] = CaptchaStringDecoder.decodeC("", (byte)25, 67);
                        decodedStrings[8] = CaptchaStringDecoder.decodeE("", (byte)25, 69);
                        decodedStrings[9] = StringDecoderH2.decodeF("", (byte)25, 70);
                        decodedStrings[10] = StringDecoderB.decodeF("", (byte)25, 70);
                        break;
                    case 2:
                        decodedStrings[0] = StringDecoderD.decodeD("", (byte)25, 68);
                        break;
                    case 4:
                        decodedStrings[0] = StringDecryptorG.decodeA("", (byte)25, 65);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PluginGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString2(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString3(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString4(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString5(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString6(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString7(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString8(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString9(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String linkedString10(int c, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(c, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int c, Object value, LinkageError error) {
            cells.compareAndSet(c, null, new CallSiteLinkage(value, error));
            return cells.get(c);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }
}
