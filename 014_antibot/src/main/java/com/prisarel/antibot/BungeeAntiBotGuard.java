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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

@AllArgsConstructor
final class BungeeAntiBotGuard implements ChallengeHandler {
    private static long seedD;
    private static int seedE;
    private static long seedF;
    private static String[] decodedCache;
    private static int zeroU;
    private static int flagAll;
    private static int shiftP;
    private static long seedR;
    private static int trueMask;
    private static int falseMask;
    private static long cipherKeyLong;
    private static String[] encodedStrings;
    private static int allOnesMask;
    private static int hashSeedA;
    private static int flagBase;
    private static long seedX;
    private static int sizeStrings;
    private static long seedT;
    private static int maskQ;
    private static long tagSeedI;
    private static long tagSeedJ;
    private static int zeroIntA;
    private static long keyMaskM;
    private static int encodedSeedS;
    private static int zeroN;
    private static int sizeEncoded;
    private static int highMaskK;
    private static int prefixSeedB;
    private static long seedY;

    static {
        flagAll = Integer.reverse(0);
        zeroIntA = Integer.reverse(0);
        seedD = Long.reverse(-372099471478101499L);
        seedE = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;
        seedF = Long.reverse(-372099471478101499L);
        flagBase = Integer.reverse(0);
        hashSeedA = Integer.reverse(1073741824);
        tagSeedI = Long.reverse(1357282785432168965L);
        tagSeedJ = Long.reverse(-1729382256910270464L);
        highMaskK = Integer.reverse(-1073741824);
        allOnesMask = Integer.reverse(-1);
        keyMaskM = Long.reverse(-372099471478101499L);
        zeroN = 0 >>> 89 | 0 << ~89 + 1;
        falseMask = Integer.reverse(Integer.MIN_VALUE);
        shiftP = 131072 >>> 175 | 131072 << -175;
        maskQ = -1 >>> 36 | -1 << ~36 + 1;
        seedR = Long.reverse(-372099471478101499L);
        encodedSeedS = Integer.reverse(-1610612736);
        seedT = Long.reverse(-372099471478101499L);
        zeroU = Integer.reverse(0);
        trueMask = Integer.reverse(Integer.MIN_VALUE);
        prefixSeedB = 393216 >>> 80 | 393216 << -80;
        seedX = Long.reverse(1357282785432168965L);
        seedY = Long.reverse(-1729382256910270464L);
        sizeStrings = Integer.reverse(-536870912);
        sizeEncoded = Integer.reverse(-536870912);
        decodedCache = new String[sizeStrings];
        encodedStrings = new String[sizeEncoded];
        initEncodedStrings();
    }

    final AbstractBootstrap context;

    @Override
    public SettingsProvider getSettings() {
        return new BungeeSettingsProvider(this);
    }

    @Override
    public TaskScheduler configure(boolean levelWarn) {
        return new PluginScheduler(context.getPlugin());
    }

    @Override
    public void flush() {
        context.flush();
    }

    @Override
    public ProfileRegistry getConfig() {
        ProxyServer proxy = context.getProxy();
        return new BungeePlatform(context, proxy, BungeeCommandSender.of(proxy, proxy.getConsole()));
    }

    @Override
    public void stop() {
        try {
            Map<String, ServerInfo> servers = context.getServerMap();
            if (servers != null && !servers.isEmpty()) {
                List<String> locations = servers.entrySet().stream().map(entry -> entry.getKey()
                        + decryptSite0(prefixSeedB, seedX ^ seedY)
                        + entry.getValue().getSocketAddress())
                        .collect(Collectors.toList());
                context.manager.getMessenger()
                        .getSender()
                        .send(decryptSite1(zeroIntA, seedD),
                                String.join(decryptSite2(seedE, seedF), locations));
            }
        } catch (NoSuchMethodError e) { /* ignore */ }
    }

    @Override
    public DataFileNaming[] getPlugins() {
        return context.getDataFiles();
    }

    @Override
    public boolean hasPermission(String str) {
        int flags = flagBase;
        PluginDescription description = context.getPlugin().getDescription();
        if (!description.getName().equals(str)) {
            Logger2.log(decryptSite3(hashSeedA, tagSeedI ^ tagSeedJ) + description.getName()
                    + decryptSite4((highMaskK & allOnesMask), keyMaskM), new Object[zeroN]);
            flags = flags | falseMask;
        }
        if (!description.getAuthor().equals(decryptSite5((shiftP & maskQ), seedR))) {
            Logger2.log(decryptSite6(encodedSeedS, seedT), new Object[zeroU]);
            flags = flags | trueMask;
        }
        return (flags & 1) != 0;
    }

    @Override
    public PayloadCodec getStorage() {
        return new ChannelRegistrar2(context);
    }

    @Override
    public ChatTypes getPrimaryHandler() {
        return new BotChatFilter(context);
    }

    @Override
    public void reset() {
        context.reset();
    }

    @Override
    public ConfigAdapter getScheduler() {
        ProxyServer proxy = context.getProxy();
        return new ConfigAdapter(proxy.getName(), proxy.getVersion(), proxy.getVersion(), BotCheckSettings.desSeed, (flagAll != 0));
    }

    private static void initEncodedStrings() {
        try {
            cipherKeyLong = -6892769464571368632L;
            long finalKey = cipherKeyLong ^ 0x7903983f259ff825L;
            Cipher cipher = Cipher
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int index = 1; index < 8; index++)
                keyBytes[index] = (byte) (finalKey << index * 8 >>> 56);
            cipher.init(2,
                    (factory.generateSecret(new DESKeySpec(keyBytes))),
                    new IvParameterSpec(new byte[8]));
            for (int step = 0, steps = 1; step < steps; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = Descriptor.decode("", (byte) 70, 66);
                        encodedStrings[1] = StringDecoder2.decode("", (byte) 70, 69);
                        encodedStrings[2] = StringDecoderC3.decode("", (byte) 70, 67);
                        encodedStrings[3] = StringDecoderE.decode("", (byte) 70, 65);
                        encodedStrings[4] = StringDecoderC5.decode("", (byte) 70, 66);
                        encodedStrings[5] = StringDecryptorG.decode("", (byte) 70, 67);
                        encodedStrings[6] = StringDecoderC.decode("", (byte) 70, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder03.decrypt("", (byte) 70, 69);
                        encodedStrings[1] = StringDecoderC5.decrypt("", (byte) 70, 69);
                        encodedStrings[2] = StringDecoderF.decode("", (byte) 70, 70);
                        encodedStrings[3] = StringDecoderF2.decode("", (byte) 70, 70);
                        encodedStrings[4] = DescriptorTextDecoder.decode("", (byte) 70, 69);
                        encodedStrings[5] = StringDecoderC4.decode("", (byte) 70, 70);
                        encodedStrings[6] = DescriptorDecoder3.decode("", (byte) 70, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 70, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderF.decrypt("", (byte) 70, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Override
    public ChatTypes getSecondaryHandler() {
        return new PlayerConnectionListener(context, context.getProxy());
    }

    @Override
    public void refresh() {
        context.refresh();
    }

    @Override
    public void start() {
        context.start();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap for the string call sites: links them to the decrypting method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup caller, String methodName, final MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(BungeeAntiBotGuard.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.decode("", (byte) 22, 66), BungeeAntiBotGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder03.decode("", (byte) 22, 66) + methodName + ByteStringDecoder.decode("", (byte) 22, 66) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method, so the name stays "a".
    private static String a(int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long finalKey = key ^ 0x17L ^ 0x7903983f259ff825L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderE.decode("", (byte) 118, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int keyIndex = 1; keyIndex < keyBytes.length; keyIndex++)
                keyBytes[keyIndex] = (byte) (finalKey << 8 * keyIndex >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, (factory.generateSecret(new DESKeySpec(keyBytes))), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static String decryptSite0(int index, long key) {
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
                        MethodHandles.lookup().findStatic(BungeeAntiBotGuard.class, "", bootstrapType()),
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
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

    private static String decryptSite2(int index, long key) {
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

    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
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
