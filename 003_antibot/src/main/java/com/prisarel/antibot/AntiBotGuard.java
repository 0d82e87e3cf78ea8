package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.channel.BungeeChannelInitializer;

public class AntiBotGuard implements ChannelInjector2 {

    private static String[] decryptedCache = new String[32];
    private static String[] encryptedStrings = new String[32];

    public static final String FIRST_SHARED_TEXT;
    public static final String SECOND_SHARED_TEXT;
    public static final String THIRD_SHARED_TEXT;

    private static final boolean classAvailable;

    private final AntiBotPlugin plugin;

    static {
        initStrings();
        FIRST_SHARED_TEXT = stringSite0(28, 0x98fe90a0f9f963e6L);
        SECOND_SHARED_TEXT = stringSite1(29, 0x98fe90a0f9f963e6L);
        THIRD_SHARED_TEXT = stringSite2(30, 0x98fe90a0f9f963e6L);
        classAvailable = ClassLookup.isClassAvailable(stringSite3(31, 0x98fe90a0f9f963e6L), new String[0]);
    }

    public static boolean verifyConsole(ClassLoaderFactory loaderFactory) {
        if (classAvailable) {
            return false;
        }

        Timer timer = new Timer(stringSite4(6, 0x98fe90a0f9f963e6L));

        try {
            Field field = PipelineUtils.class.getDeclaredField(stringSite5(7, 0x98fe90a0f9f963e6L));
            int modifiers = field.getModifiers();
            if ((modifiers & Modifier.FINAL) == 0) {
                return false;
            }

            String property = System.getProperty(stringSite6(8, 0x98fe90a0f9f963e6L));
            if (stringSite7(9, 0x98fe90a0f9f963e6L).equals(property) || stringSite8(10, 0x98fe90a0f9f963e6L).equalsIgnoreCase(property)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                Logger2.log(stringSite9(11, 0x98fe90a0f9f963e6L), new Object[0]);
                Logger2.log(stringSite10(12, 0x98fe90a0f9f963e6L), new Object[0]);
                String line;
                try {
                    line = reader.readLine();
                    if (line != null) {
                        line = line.trim();
                    }
                    if (line == null || !line.isEmpty() && !stringSite11(13, 0x98fe90a0f9f963e6L).equalsIgnoreCase(line)
                            && !stringSite12(14, 0x98fe90a0f9f963e6L).equalsIgnoreCase(line)) {
                        String infoMessage = stringSite13(15, 0x98fe90a0f9f963e6L);
                        Logger2.info(infoMessage, new Object[0]);
                        scheduleHaltAndWait(timer, 0);
                        return true;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    scheduleHaltAndWait(timer, 1);
                    return true;
                }
            }

            StopWatch stopWatch = new StopWatch();
            Logger2.info(stringSite14(16, 0x98fe90a0f9f963e6L), new Object[0]);
            Logger2.info(stringSite15(17, 0x98fe90a0f9f963e6L), new Object[0]);
            if (StringDecoder5.matchesEntry(loaderFactory)) {
                String message = stringSite16(18, 0x98fe90a0f9f963e6L);
                Logger2.info(message, new Object[0]);
                File jarFile = BungeeJarPatcher.locateJar(loaderFactory);
                String messageB = stringSite17(19, 0x98fe90a0f9f963e6L) + jarFile.getName()
                        + stringSite18(20, 0x98fe90a0f9f963e6L) + stopWatch.formatSeconds() + stringSite19(21, 0x98fe90a0f9f963e6L);
                Logger2.log(messageB, new Object[0]);
                scheduleHaltAndWait(timer, 0);
                return true;
            } else {
                Logger2.warn(stringSite20(22, 0x98fe90a0f9f963e6L), new Object[0]);
                Logger2.warn(stringSite21(23, 0x98fe90a0f9f963e6L), new Object[0]);
                scheduleHaltAndWait(timer, 1);
                return true;
            }
        } catch (Throwable ex) {
            Logger2.log(stringSite22(24, 0x98fe90a0f9f963e6L), ex, new Object[0]);
            scheduleHaltAndWait(timer, 1);
            return true;
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int seed, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x62L ^ 0x49d165119a5614b6L;
        String ret = decryptedCache[seed];
        if (ret == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(cipherName);
                String factoryAlgorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
                factory = SecretKeyFactory.getInstance(factoryAlgorithm);
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderAlpha.decodeF("", (byte) 14, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int bit = 1; bit < keyBytes.length; ++bit) {
                keyBytes[bit] = (byte) (derivedKey << bit * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            byte[] decoded = Base64.getDecoder().decode(encryptedStrings[seed]);
            byte[] decrypted = cipher.doFinal(decoded);
            ret = new String(decrypted, StandardCharsets.UTF_8);
            decryptedCache[seed] = ret;
        }
        return ret;
    }

    @Generated
    public AntiBotGuard(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    AntiBotGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderBeta.decodeB(
                                    "",
                                    (byte) 102,
                                    66
                            ),
                            AntiBotGuard.class.getClassLoader()
                    )
            ).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    StringDecoderGamma.decodeF(
                            "",
                            (byte) 102, 70
                    ) + name + StringDecoderDelta.decodeA(
                            "",
                            (byte) 102, 65
                    ) + type.toString(), ex
            );
        }
    }

    @Override
    public void eject() {
    }

    private static void initStrings() {
        try {
            long keyA = -7422336114796960892L;
            keyA ^= 0x49d165119a5614b6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyA >>> 56);
            for (int bit = 1; bit < keyBytes.length; ++bit) {
                keyBytes[bit] = (byte) (keyA << bit * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            for (int block = 0; block < 1; ++block) {
                switch (block) {
                    case 0:
                        encryptedStrings[0] = StringDecoderEpsilon.decodeF("", (byte) 123, 70);
                        encryptedStrings[1] = StringDecoderZeta.decodeB("", (byte) 123, 66);
                        encryptedStrings[2] = StringDecoderEta.decodeE("", (byte) 123, 69);
                        encryptedStrings[3] = StringDecoderTheta.decodeE("", (byte) 123, 69);
                        encryptedStrings[4] = StringDecoderGamma.decodeC("", (byte) 123, 67);
                        encryptedStrings[5] = StringDecoderIota.decodeB("", (byte) 123, 66);
                        encryptedStrings[6] = StringDecoderIota.decodeD("", (byte) 123, 68);
                        encryptedStrings[7] = StringDecoderKappa.decodeD("", (byte) 123, 68);
                        encryptedStrings[8] = StringDecoderLambda.decodeC("", (byte) 123, 67);
                        encryptedStrings[9] = StringDecoderEpsilon.decodeB("", (byte) 123, 66);
                        encryptedStrings[10] = StringDecoderMu.decodeC("", (byte) 123, 67);
                        encryptedStrings[11] = StringDecoderNu.decodeF("", (byte) 123, 70);
                        encryptedStrings[12] = StringDecoderEta.decodeE("", (byte) 123, 69);
                        encryptedStrings[13] = StringDecoderEta.decodeA("", (byte) 123, 65);
                        encryptedStrings[14] = StringDecoderEpsilon.decodeC("", (byte) 123, 67);
                        encryptedStrings[15] = StringDecoderEpsilon.decodeC("", (byte) 123, 67);
                        encryptedStrings[16] = StringDecoderXi.decodeB("", (byte) 123, 66);
                        encryptedStrings[17] = StringDecoderKappa.decodeA("", (byte) 123, 65);
                        encryptedStrings[18] = StringDecoderIota.decodeB("", (byte) 123, 66);
                        encryptedStrings[19] = StringDecoderNu.decodeE("", (byte) 123, 69);
                        encryptedStrings[20] = StringDecoderEta.decodeC("", (byte) 123, 67);
                        encryptedStrings[21] = StringDecoderIota.decodeE("", (byte) 123, 69);
                        encryptedStrings[22] = StringDecoderOmicron.decodeC("", (byte) 123, 67);
                        encryptedStrings[23] = StringDecoderPi.decodeE("", (byte) 123, 69);
                        encryptedStrings[24] = StringDecoderRho.decodeC("", (byte) 123, 67);
                        encryptedStrings[25] = StringDecoderIota.decodeA("", (byte) 123, 65);
                        encryptedStrings[26] = StringDecoderLambda.decodeF("", (byte) 123, 70);
                        encryptedStrings[27] = StringDecoderSigma.decodeB("", (byte) 123, 66);
                        encryptedStrings[28] = StringDecoderTau.decodeE("", (byte) 123, 69);
                        encryptedStrings[29] = StringDecoderUpsilon.decodeA("", (byte) 123, 65);
                        encryptedStrings[30] = StringDecoderPhi.decodeF("", (byte) 123, 70);
                        encryptedStrings[31] = StringDecoderEta.decodeB("", (byte) 123, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderXi.decodeD("", (byte) 123, 68);
                        encryptedStrings[1] = StringDecoderLambda.decodeA("", (byte) 123, 65);
                        encryptedStrings[2] = StringDecoderChi.decodeB("", (byte) 123, 66);
                        encryptedStrings[3] = StringDecoderChi.decodeC("", (byte) 123, 67);
                        encryptedStrings[4] = StringDecoderChi.decodeA("", (byte) 123, 65);
                        encryptedStrings[5] = StringDecoderPsi.decodeA("", (byte) 123, 65);
                        encryptedStrings[6] = StringDecoderOmega.decodeC("", (byte) 123, 67);
                        encryptedStrings[7] = StringDecoderIota.decodeC("", (byte) 123, 67);
                        encryptedStrings[8] = StringDecoderMu.decodeA("", (byte) 123, 65);
                        encryptedStrings[9] = StringDecoderTheta.decodeC("", (byte) 123, 67);
                        encryptedStrings[10] = StringDecoderDigamma.decodeD("", (byte) 123, 68);
                        encryptedStrings[11] = StringDecoderPi.decodeA("", (byte) 123, 65);
                        encryptedStrings[12] = StringDecoderEta.decodeA("", (byte) 123, 65);
                        encryptedStrings[13] = StringDecoderChi.decodeF("", (byte) 123, 70);
                        encryptedStrings[14] = StringDecoderStigma.decodeF("", (byte) 123, 70);
                        encryptedStrings[15] = StringDecoderNu.decodeB("", (byte) 123, 66);
                        encryptedStrings[16] = StringDecoderRho.decodeE("", (byte) 123, 69);
                        encryptedStrings[17] = StringDecoderLambda.decodeE("", (byte) 123, 69);
                        encryptedStrings[18] = StringDecoderPhi.decodeD("", (byte) 123, 68);
                        encryptedStrings[19] = StringDecoderRho.decodeA("", (byte) 123, 65);
                        encryptedStrings[20] = StringDecoderDigamma.decodeF("", (byte) 123, 70);
                        encryptedStrings[21] = StringDecoderDigamma.decodeE("", (byte) 123, 69);
                        encryptedStrings[22] = StringDecoderOmicron.decodeB("", (byte) 123, 66);
                        encryptedStrings[23] = StringDecoderSampi.decodeC("", (byte) 123, 67);
                        encryptedStrings[24] = StringDecoderStigma.decodeC("", (byte) 123, 67);
                        encryptedStrings[25] = StringDecoderTau.decodeF("", (byte) 123, 70);
                        encryptedStrings[26] = StringDecoderZeta.decodeB("", (byte) 123, 66);
                        encryptedStrings[27] = StringDecoderXi.decodeA("", (byte) 123, 65);
                        encryptedStrings[28] = StringDecoderDigamma.decodeD("", (byte) 123, 68);
                        encryptedStrings[29] = StringDecoderChi.decodeD("", (byte) 123, 68);
                        encryptedStrings[30] = StringDecoderIota.decodeD("", (byte) 123, 68);
                        encryptedStrings[31] = StringDecoderTheta.decodeA("", (byte) 123, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderTau.decodeB("", (byte) 123, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderEpsilon.decodeA("", (byte) 123, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void scheduleHaltAndWait(Timer timer, int exitCode) {
        timer.schedule(new ExitTask(exitCode), 1000L);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(stringSite23(25, 0x98fe90a0f9f963e6L), ex);
        }
    }

    @Override
    public void inject() {
        try {
            if (classAvailable) {
                ChannelInitializer temp = ProxyServer.getInstance().unsafe().getFrontendChannelInitializer().getChannelInitializer();
                String signature2be = stringSite24(0, 0x98fe90a0f9f963e6L);
                String messageLogger = stringSite25(1, 0x98fe90a0f9f963e6L);
                ChannelChecker checker = new ChannelChecker(temp, signature2be,
                        messageLogger, plugin.getMessageRouter(), plugin.getBridgeTask(), plugin.onStop(),
                        plugin.getEventDispatcher(), plugin.getLoader());
                ProxyServer.getInstance().unsafe().setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                    try {
                        checker.handle(channel);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    return true;
                }));
                return;
            }

            Field channelInit = ReflectionHelper.findField(PipelineUtils.class,
                    new String[] { stringSite26(2, 0x98fe90a0f9f963e6L) });
            if (channelInit == null) {
                throw new IllegalStateException(
                        stringSite29(5, 0x98fe90a0f9f963e6L) + BungeeCord.getInstance().getVersion());
            }
            ChannelInitializer originalInitializer = (ChannelInitializer) channelInit.get(null);
            channelInit.set(null, new ChannelChecker(originalInitializer, stringSite27(3, 0x98fe90a0f9f963e6L),
                    stringSite28(4, 0x98fe90a0f9f963e6L), plugin.getMessageRouter(), plugin.getBridgeTask(),
                    plugin.onStop(), plugin.getEventDispatcher(), plugin.getLoader()));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void attach(Channel channel, ChangeListener listener) {
        ChannelPipeline pipeline = channel.pipeline();
        String anchor = stringSite30(26, 0x98fe90a0f9f963e6L);
        String stage = stringSite31(27, 0x98fe90a0f9f963e6L);
        pipeline.addAfter(anchor, stage, new ByteCountingHandler(listener));
    }

    // Each string site links once through the bootstrap handle and caches the result in its own cell.
    private static String stringSite0(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(0);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(0,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(0, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cached = CallSiteLinker.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        AntiBotGuard.class, "", bootstrapType());
                cached = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[3];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    private static String stringSite1(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(2);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(2,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(2, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite2(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(3);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(3,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(3, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite3(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(4);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(4,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(4, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite4(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(5);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(5,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(5, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite5(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(6);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(6,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(6, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite6(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(7);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(7,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(7, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite7(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(8);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(8,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(8, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite8(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(9);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(9,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(9, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite9(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(10);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(10,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(10, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite10(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(11);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(11,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(11, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite11(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(12);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(12,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(12, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite12(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(13);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(13,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(13, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite13(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(14);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(14,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(14, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite14(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(15);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(15,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(15, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite15(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(16);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(16,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(16, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite16(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(17);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(17,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(17, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite17(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(18);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(18,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(18, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite18(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(19);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(19,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(19, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite19(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(20);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(20,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(20, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite20(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(21);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(21,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(21, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite21(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(22);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(22,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(22, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite22(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(23);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(23,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(23, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite23(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(24);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(24,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(24, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite24(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(25);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(25,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(25, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite25(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(26);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(26,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(26, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite26(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(27);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(27,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(27, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite27(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(28);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(28,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(28, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite28(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(29);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(29,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(29, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite29(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(30);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(30,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(30, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite30(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(31);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(31,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(31, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String stringSite31(int itemID, long methodName) {
        CallSiteLinker cached = CallSiteLinker.cells.get(32);

        if (cached == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                cached = CallSiteLinker.keep(32,
                        CallSiteLinker.site(handle, MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinker.keep(32, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) cached.get();
            return (String) cs.getTarget().invokeExact(itemID, methodName);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(33);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinker(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... params) {
            try {
                Object callSite = handle.invokeWithArguments(params);
                if (callSite instanceof CallSite) {
                    CallSite select = (CallSite) callSite;
                    Object expectedType = params[2];
                    Object actualType = select.getTarget().type();
                    if (!actualType.equals(expectedType)) {
                        throw new WrongMethodTypeException();
                    }
                    return select;
                }
                throw new ClassCastException();
            } catch (Error se) {
                throw se;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle handle, Object... params) {
            try {
                int parameterCount = handle.type().parameterCount();
                if (parameterCount >= 2) {
                    Class<?> parameterType = handle.type().parameterType(0);
                    if (parameterType == MethodHandles.Lookup.class) {
                        Object actualParams = params[2];
                        MethodHandle callSite = MethodHandles.identity((Class) actualParams);
                        Object target = handle.invokeWithArguments(params);
                        return callSite.invoke(target);
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error se) {
                throw se;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
