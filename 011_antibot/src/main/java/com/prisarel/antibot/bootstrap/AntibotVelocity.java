package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.AbstractAntibotBootstrap;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.AntiBotListener2;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.ComponentNbtCodec;
import com.prisarel.antibot.ListenerConfig;
import com.prisarel.antibot.PluginModule;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.BotConnection;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.BotInjector;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.PacketWriter2;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotVelocity extends AbstractAntibotBootstrap implements ChannelBootstrap {
    public AntibotVelocity(VelocityLoader loader) {
        super(loader, callSite2(bootstrapIndex, keyE1 ^ keyE2), new ResourceVerifier(
                callSite3(maskB & fullMask, keyA),
                callSite4(verifierIndex2, keyD1 ^ keyD2),
                callSite5(verifierIndex3, keyF1 ^ keyF2),
                callSite6(verifierIndex4, keyH),
                callSite7((maskA & verifierMask), keyI),
                callSite8(verifierIndex6, keyG1 ^ keyG2)
        ));
        setPlugin(new AntiBotPlugin(this));
    }

    @Override
    public boolean isReady() {
        try {
            if (!ReflectionUtils.hasClass(callSite0(classNameIndex, keyC1 ^ keyC2), new String[argCount])) {
                ErrorLogger.log(callSite1(warningIndex, keyB1 ^ keyB2));
                Thread.sleep(retryDelayMillis);
                return flagAllow != 0;
            }
            return flagDeny != 0;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Nullable
    @Override
    public ListenerConfig getSession() {
        return new BotInjector((AntiBotPlugin) getPlugin(), getServer());
    }

    @Override
    public int getPriority() {
        return getServer().getBoundAddress().getPort();
    }

    @Override
    public Channel createChannel(BotConnection connection) {
        return ChannelAccessor.getChannel((Player) connection.getPlayer());
    }

    @Override
    public PacketWriter2 getSettings2() {
        return new ComponentNbtCodec();
    }

    @Override
    public void reset() {
        AntiBotPlugin plugin = (AntiBotPlugin) getPlugin();
        registerListener(new AntiBotListener2(plugin), new PluginModule[startStage]);
        registerListener(new AntibotBootstrapListener(this), new PluginModule[endStage]);
    }

    private static int maskA;
    private static int maskB;
    private static int fullMask;
    private static long keyA;
    private static int verifierIndex2;
    private static long keyD1;
    private static long keyD2;
    private static int verifierIndex3;
    private static long keyF1;
    private static long keyF2;
    private static int verifierIndex4;
    private static long keyH;
    private static int verifierMask;
    private static long keyI;
    private static int verifierIndex6;
    private static long keyG1;
    private static long keyG2;
    private static int bootstrapIndex = Integer.reverse(0);
    private static int classNameIndex;
    private static long keyC1;
    private static long keyC2;
    private static int argCount;
    private static int warningIndex;
    private static long keyB1;
    private static long keyB2;
    private static long retryDelayMillis;
    private static int flagAllow;
    private static int flagDeny;
    private static int startStage;
    private static int endStage;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long decryptKey;
    private static long keyE1;
    private static long keyE2;
    private static int cacheCapacity;
    private static int stringCount;

    static {
        maskA = Integer.reverse(-1610612736);
        maskB = Integer.reverse(Integer.MIN_VALUE);
        fullMask = -1 >>> 109 | -1 << -109;
        keyA = Long.reverse(4822770369611980009L);
        verifierIndex2 = Integer.reverse(1073741824);
        keyD1 = Long.reverse(2228696984246574313L);
        keyD2 = Long.reverse(6629298651489370112L);
        verifierIndex3 = (24 >>> 195 | 24 << -195) & ~0;
        keyF1 = Long.reverse(2228696984246574313L);
        keyF2 = Long.reverse(6629298651489370112L);
        verifierIndex4 = Integer.reverse(536870912);
        keyH = Long.reverse(4822770369611980009L);
        verifierMask = (-1 >>> 111 | -1 << -111) & ~0;
        keyI = Long.reverse(4822770369611980009L);
        verifierIndex6 = 3145728 >>> 51 | 3145728 << -51;
        keyG1 = Long.reverse(2228696984246574313L);
        keyG2 = Long.reverse(6629298651489370112L);
        classNameIndex = Integer.reverse(-536870912);
        keyC1 = Long.reverse(2228696984246574313L);
        keyC2 = Long.reverse(6629298651489370112L);
        argCount = Integer.reverse(0);
        warningIndex = Integer.reverse(268435456);
        keyB1 = Long.reverse(2228696984246574313L);
        keyB2 = Long.reverse(6629298651489370112L);
        retryDelayMillis = Long.reverse(1281274093986906112L);
        flagAllow = (0 >>> 200 | 0 << -200) & ~0;
        flagDeny = Integer.reverse(Integer.MIN_VALUE);
        startStage = Integer.reverse(0);
        endStage = Integer.reverse(0);
        keyE1 = Long.reverse(2228696984246574313L);
        keyE2 = Long.reverse(6629298651489370112L);
        cacheCapacity = Integer.reverse(-1879048192);
        stringCount = Integer.reverse(-1879048192);
        decryptedStrings = new String[cacheCapacity];
        encryptedStrings = new String[stringCount];
        initDecryption();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void initDecryption() {
        try {
            decryptKey = -7549721436232370312L;
            long key = decryptKey ^ 0xcfdcbcbe9ddb0b6bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for(int round = 0; round < rounds; ++round) {
                switch(round) {
                    case 0:
                        encryptedStrings[0] = StringCipherD.unscramble("", (byte)122, 67);
                        encryptedStrings[1] = StringDecoderJ.reveal("", (byte)122, 70);
                        encryptedStrings[2] = StringDecoderB.unmask("", (byte)122, 68);
                        encryptedStrings[3] = StringDecoderG.reveal("", (byte)122, 70);
                        encryptedStrings[4] = StringDecoder14.unmask("", (byte)122, 68);
                        encryptedStrings[5] = StringDecoderF2.unscramble("", (byte)122, 67);
                        encryptedStrings[6] = ChatStrings.reveal("", (byte)122, 70);
                        encryptedStrings[7] = StringDecoderE2.unmask("", (byte)122, 68);
                        encryptedStrings[8] = StringDecoderB.unmask("", (byte)122, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder14.unscramble("", (byte)122, 67);
                        encryptedStrings[1] = StringDecoderF3.decipher("", (byte)122, 66);
                        encryptedStrings[2] = StringDecoderJ.unscramble("", (byte)122, 67);
                        encryptedStrings[3] = StringDecoder13.decipher("", (byte)122, 66);
                        encryptedStrings[4] = StringDecoderJ.decipher("", (byte)122, 66);
                        encryptedStrings[5] = StringDecoderC2.unmask("", (byte)122, 68);
                        encryptedStrings[6] = StringDecoderG.decode("", (byte)122, 65);
                        encryptedStrings[7] = StringDecoderC3.reveal("", (byte)122, 70);
                        encryptedStrings[8] = StringDecoder14.decipher("", (byte)122, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ChatStrings.reveal("", (byte)122, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherB.decode("", (byte)122, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name as "a"
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x3aL ^ 0xcfdcbcbe9ddb0b6bL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringDecoder.unmask("", (byte)66, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static Object bootstrap3(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChatStrings.unscramble("", (byte)58, 67), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.decipher("", (byte)58, 66) + name + StringDecoder13.unwrap("", (byte)58, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }
    private static String callSite0(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class,new Class[]{int.class,long.class});
    }
    private static String callSite1(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite2(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite3(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite4(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite5(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite6(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite7(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String callSite8(int d0, long d1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(d0, d1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError linked = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                linked = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                linked = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                linked = new NoSuchFieldError(e.getMessage());
            linked.initCause(e.getCause() == null ? e : e.getCause());
            return linked;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
