package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.channel.BungeeChannelInitializer;

public class BungeeBotGuard implements ChannelHandler2 {

    // Keys handed to the string call sites.
    private static final long SITE_KEY = Long.reverse(-3139179693465120538L);
    private static final long SITE_KEY_LOW = Long.reverse(-112760743872147226L);
    private static final long SITE_KEY_HIGH = Long.reverse(3026418949592973312L);

    private static final long exitDelay = Long.reverse(1711367858400788480L);

    public static final String TEXT_A;
    public static final String TEXT_B;
    public static final String TEXT_C;

    private static final boolean enabled;

    private static long initKey;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    static {
        decryptedStrings = new String[32];
        encryptedStrings = new String[32];
        initEncryptedStrings();
        TEXT_A = decryptString0(28, SITE_KEY);
        TEXT_B = decryptString1(29, SITE_KEY);
        TEXT_C = decryptString2(30, SITE_KEY_LOW ^ SITE_KEY_HIGH);
        enabled = ClassAvailability.isAvailable(decryptString3(31, SITE_KEY_LOW ^ SITE_KEY_HIGH), new String[0]);
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        javax.crypto.SecretKeyFactory factory;
    
        long keyPart = seed ^ 0x54L ^ 0x60edfa48a00cf87eL;
    
        if (decryptedStrings[key] == null) {
    
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder112.decode("", (byte) 16, 66));
            }
    
            byte[] keyBytes = new byte[8];
            
            keyBytes[0] = (byte)(keyPart >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(keyPart << i * 8 >>> 56);
    
            cipher.init(2, factory.generateSecret(
                new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
            );
    
            decryptedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
    
        }
    
        return decryptedStrings[key];
    }

    private static void initEncryptedStrings() {
        try {
            Cipher cipher;
            SecretKeyFactory dkeyFac;

            initKey = 7424790051997283967L;
            long key = initKey ^ 0x60edfa48a00cf87eL;

            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            dkeyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(key << i * 8 >>> 56);

            cipher.init(2, dkeyFac.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
            );

        for (int y = 0; y < 1; y++) {
            switch (y) {
            
                case 0: {
                    encryptedStrings[0] = StringDecoder06.decrypt("", (byte) 23, 68);
                    encryptedStrings[1] = ByteStringDecoder.decrypt("", (byte) 23, 68);
                    encryptedStrings[2] = StringDecoder08.unscramble("", (byte) 23, 65);
                    encryptedStrings[3] = StringDecoderG.unmask("", (byte) 23, 69);
                    encryptedStrings[4] = com.prisarel.antibot.MessageDecoder.unmask("", (byte) 23, 69);
                    encryptedStrings[5] = StringDecoder01.decode("", (byte) 23, 66);
                    encryptedStrings[6] = StringDecoderA.decipher("", (byte) 23, 67);
                    encryptedStrings[7] = StringDecoderH.decrypt("", (byte) 23, 68);
                    encryptedStrings[8] = StringDecoderF.decode("", (byte) 23, 66);
                    encryptedStrings[9] = StringDecoder02.unmask("", (byte) 23, 69);
                    encryptedStrings[10] = com.prisarel.antibot.StringDecoderTwo.decrypt("", (byte) 23, 68);
                    encryptedStrings[11] = StringDecoderD.restore("", (byte) 23, 70);
                    encryptedStrings[12] = StringDecoder17.unmask("", (byte) 23, 69);
                    encryptedStrings[13] = StringDecoder15.unmask("", (byte) 23, 69);
                    encryptedStrings[14] = com.prisarel.antibot.StringDecoderF.decode("", (byte) 23, 66);
                    encryptedStrings[15] = com.prisarel.antibot.StringDecoderTwo.unmask("", (byte) 23, 69);
                    encryptedStrings[16] = com.prisarel.antibot.DescriptorDecoder.decrypt("", (byte) 23, 68);
                    encryptedStrings[17] = com.prisarel.antibot.StringDecoder1.unmask("", (byte) 23, 69);
                    encryptedStrings[18] = ByteStringDecoder.decipher("", (byte) 23, 67);
                    encryptedStrings[19] = com.prisarel.antibot.StringDecoder08.restore("", (byte) 23, 70);
                    encryptedStrings[20] = com.prisarel.antibot.StringDecoder112.decrypt("", (byte) 23, 68);
                    encryptedStrings[21] = com.prisarel.antibot.StringDecoder112.decode("", (byte) 23, 66);
                    encryptedStrings[22] = com.prisarel.antibot.StringDecoder07.decode("", (byte) 23, 66);
                    encryptedStrings[23] = com.prisarel.antibot.StringDecoderH.decipher("", (byte) 23, 67);
                    encryptedStrings[24] = com.prisarel.antibot.StringDecoderF.decode("", (byte) 23, 66);
                    encryptedStrings[25] = com.prisarel.antibot.StringDecoderB.restore("", (byte) 23, 70);
                    encryptedStrings[26] = com.prisarel.antibot.DescriptorDecoder.decrypt("", (byte) 23, 68);
                    encryptedStrings[27] = com.prisarel.antibot.StringDecoderA2.decipher("", (byte) 23, 67);
                    encryptedStrings[28] = com.prisarel.antibot.MessageDecoder.restore("", (byte) 23, 70);
                    encryptedStrings[29] = com.prisarel.antibot.DescriptorDecoder.unscramble("", (byte) 23, 65);
                    encryptedStrings[30] = com.prisarel.antibot.StringDecoderG.restore("", (byte) 23, 70);
                    encryptedStrings[31] = StringDecoder2.restore("", (byte) 23, 70);
            
                    break;
                }
                case 1: {
                    encryptedStrings[0] = StringDecoder112.decrypt("", (byte) 23, 68);
                    encryptedStrings[1] = com.prisarel.antibot.ArrayDecoder.restore("", (byte) 23, 70);
                    encryptedStrings[2] = StringDecoder08.decode("", (byte) 23, 66);
                    encryptedStrings[3] = StringDecoder17.decode("", (byte) 23, 66);
                    encryptedStrings[4] = com.prisarel.antibot.MethodDescriptorDecoder.unscramble("", (byte) 23, 65);
                    encryptedStrings[5] = MessageStrings.decode("", (byte) 23, 66);
                    encryptedStrings[6] = com.prisarel.antibot.StringDecoder11.decode("", (byte) 23, 66);
                    encryptedStrings[7] = com.prisarel.antibot.StringDecoder01.restore("", (byte) 23, 70);
                    encryptedStrings[8] = com.prisarel.antibot.StringDecoder1.unmask("", (byte) 23, 69);
                    encryptedStrings[9] = ByteStringDecoder.decipher("", (byte) 23, 67);
                    encryptedStrings[10] = com.prisarel.antibot.StringDecoder1.unmask("", (byte) 23, 69);
                    encryptedStrings[11] = StringDecoder01.decode("", (byte) 23, 66);
                    encryptedStrings[12] = com.prisarel.antibot.StringDecoder10.decipher("", (byte) 23, 67);
                    encryptedStrings[13] = com.prisarel.antibot.StringDecoderF.decrypt("", (byte) 23, 68);
                    encryptedStrings[14] = StringDecoder10.unscramble("", (byte) 23, 65);
                    encryptedStrings[15] = com.prisarel.antibot.StringTableG.decode("", (byte) 23, 66);
                    encryptedStrings[16] = StringDecoderD.decode("", (byte) 23, 66);
                    encryptedStrings[17] = com.prisarel.antibot.StringDecoderTwo.restore("", (byte) 23, 70);
                    encryptedStrings[18] = com.prisarel.antibot.ErrorMessageDecoder.unmask("", (byte) 23, 69);
                    encryptedStrings[19] = com.prisarel.antibot.StringDecoder15.unmask("", (byte) 23, 69);
                    encryptedStrings[20] = com.prisarel.antibot.StringDecoder10.unmask("", (byte) 23, 69);
                    encryptedStrings[21] = com.prisarel.antibot.StringDecoderF2.decode("", (byte) 23, 66);
                    encryptedStrings[22] = com.prisarel.antibot.StringDecoderA2.decrypt("", (byte) 23, 68);
                    encryptedStrings[23] = com.prisarel.antibot.StringDecoder17.decrypt("", (byte) 23, 68);
                    encryptedStrings[24] = com.prisarel.antibot.StringTableG.decipher("", (byte) 23, 67);
                    encryptedStrings[25] = com.prisarel.antibot.StringDecoder07.unmask("", (byte) 23, 69);
                    encryptedStrings[26] = com.prisarel.antibot.StringDecoderG.decode("", (byte) 23, 66);
                    encryptedStrings[27] = com.prisarel.antibot.StringDecoder07.decrypt("", (byte) 23, 68);
                    encryptedStrings[28] = ByteStringDecoder.decipher("", (byte) 23, 67);
                    encryptedStrings[29] = com.prisarel.antibot.StringDecoderF2.decrypt("", (byte) 23, 68);
                    encryptedStrings[30] = com.prisarel.antibot.StringDecoderD.decode("", (byte) 23, 66);
                    encryptedStrings[31] = com.prisarel.antibot.StringDecoderA2.unscramble("", (byte) 23, 65);
            
                    break;
                }
                
                case 2: {
                    encryptedStrings[0] = StringDecoder02.decrypt("", (byte) 23, 68);
                    
                    break;
                }
                case 4: {
                    encryptedStrings[0] = com.prisarel.antibot.StringDecoder1.restore("", (byte) 23, 70);
                    
                    break;
                }
                default:
                    break;
            }
        }

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static void scheduleExit(Timer timer, int status) {
        timer.schedule(new ExitTask(status), exitDelay);

        try {
            // Parks the calling thread until it is interrupted.
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            throw new RuntimeException(decryptString4(25, SITE_KEY), e);
        }
    }

    private final AntiBotPlugin handler;

    public static boolean checkAndPrompt(ClassLoaderProvider plugin) {
        if (enabled) {
            return false;
        }

        Timer timer = new Timer(decryptString5(6, SITE_KEY));

        try {
            Field field = PipelineUtils.class.getDeclaredField(decryptString6(7, SITE_KEY));
            int modifiers = field.getModifiers();
            if ((modifiers & Modifier.FINAL) == 0) {
                return false;
            }

            String property = System.getProperty(decryptString7(8, SITE_KEY_LOW ^ SITE_KEY_HIGH));
            if (decryptString8(9, SITE_KEY_LOW ^ SITE_KEY_HIGH).equals(property) || decryptString9(10, SITE_KEY).equalsIgnoreCase(property)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                Logger2.info(decryptString10(11, SITE_KEY), new Object[0]);
                Logger2.info(decryptString11(12, SITE_KEY), new Object[0]);
                try {
                    String line = br.readLine();
                    if (line != null) line = line.trim();
                    if (line == null || !line.isEmpty() && !decryptString12(13, SITE_KEY).equalsIgnoreCase(line) && !decryptString13(14, SITE_KEY_LOW ^ SITE_KEY_HIGH).equalsIgnoreCase(line)) {
                        Logger2.notice(decryptString14(15, SITE_KEY_LOW ^ SITE_KEY_HIGH), new Object[0]);
                        scheduleExit(timer, 0);
                        return true;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    scheduleExit(timer, 1);
                    return true;
                }
            }

            ElapsedTimer elapsedTimer = new ElapsedTimer();

            Logger2.notice(decryptString15(16, SITE_KEY), new Object[0]);
            Logger2.notice(decryptString16(17, SITE_KEY), new Object[0]);
            if (EncryptedStrings2.isSupported(plugin)) {
                Logger2.notice(decryptString17(18, SITE_KEY), new Object[0]);

                File jar = FileLocator.locate(plugin);
                Logger2.info(decryptString18(19, SITE_KEY_LOW ^ SITE_KEY_HIGH) + jar.getName() + decryptString19(20, SITE_KEY) + elapsedTimer.formatSeconds() + decryptString20(21, SITE_KEY_LOW ^ SITE_KEY_HIGH), new Object[0]);
                scheduleExit(timer, 0);
            } else {
                Logger2.warn(decryptString21(22, SITE_KEY_LOW ^ SITE_KEY_HIGH), new Object[0]);
                Logger2.warn(decryptString22(23, SITE_KEY), new Object[0]);
                scheduleExit(timer, 1);
            }
        } catch (Throwable e) {
            Logger2.info(decryptString23(24, SITE_KEY_LOW ^ SITE_KEY_HIGH), e, new Object[0]);
            scheduleExit(timer, 1);
        }

        return true;
    }

    @Generated
    public BungeeBotGuard(AntiBotPlugin handler) {
        this.handler = handler;
    }

    @Override
    public void addHandler(Channel channel, BotCheckSession session) {
        channel.pipeline().addAfter(decryptString24(26, SITE_KEY_LOW ^ SITE_KEY_HIGH), decryptString25(27, SITE_KEY_LOW ^ SITE_KEY_HIGH), new TrafficCounterHandler(session));
    }

    @Override
    public void onEnable() {}

    @Override
    public void injectFrontendInitializer() {
        try {
        if (enabled) {
            ChannelInitializer<Channel> originalInitializer = ProxyServer.getInstance().unsafe().getFrontendChannelInitializer().getChannelInitializer();
            ChannelUtil channelUtil = new ChannelUtil(
                    originalInitializer,
                    decryptString26(0, SITE_KEY_LOW ^ SITE_KEY_HIGH),
                    decryptString27(1, SITE_KEY),
                    handler.getSession(),
                    handler.getGuard(),
                    handler.getGuardCore(),
                    handler.getTracker(),
                    handler.getBootstrap()
            );

            ProxyServer.getInstance().unsafe().setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                try {
                    channelUtil.install(channel);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }));
        } else {
            String[] fieldNames = new String[1];
            fieldNames[0] = decryptString28(2, SITE_KEY_LOW ^ SITE_KEY_HIGH);
            Field field = FieldLookup.findField(PipelineUtils.class, fieldNames);
            if (field == null) {
                throw new IllegalStateException(decryptString31(5, SITE_KEY_LOW ^ SITE_KEY_HIGH) + BungeeCord.getInstance().getVersion());
            }

            ChannelInitializer<Channel> channelInitializer = (ChannelInitializer<Channel>) field.get(null);
            field.set(null, new ChannelUtil(
                    channelInitializer,
                    decryptString29(3, SITE_KEY_LOW ^ SITE_KEY_HIGH),
                    decryptString30(4, SITE_KEY),
                    handler.getSession(),
                    handler.getGuard(),
                    handler.getGuardCore(),
                    handler.getTracker(),
                    handler.getBootstrap()
            ));
        }
        
    } catch (Throwable e) {throw rethrow(e);}
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(BungeeBotGuard.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder02.decode("", (byte) 4, 66), BungeeBotGuard.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderA.decipher("", (byte) 4, 67) + name + StringDecoder06.decode("", (byte) 4, 66) + type.toString(), e
            );
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptString0(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(0, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BungeeBotGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e2) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e2));
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decryptString1(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(2, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString2(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(3, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString3(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(4, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString4(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(5, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString5(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(6, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString6(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(7, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString7(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(8, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString8(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(9, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString9(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(10, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString10(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(11, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString11(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(12, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString12(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(13, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString13(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(14, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString14(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(15, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString15(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(16, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString16(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(17, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString17(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(18, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString18(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(19, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString19(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(20, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString20(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(21, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString21(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(22, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString22(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(23, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(23, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString23(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(24, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(24, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString24(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(25, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(25, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString25(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(26, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(26, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString26(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(27, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(27, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString27(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(28, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(28, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString28(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(29);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(29, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(29, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString29(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(30);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(30, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(30, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString30(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(31);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(31, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(31, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static String decryptString31(int i, long l) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(32);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(32, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e2) {
                cell = CallSiteLinkage.keep(32, null, e2);
            }
        }
        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e2) {
            throw CallSiteLinkage.rethrowUnchecked(e2);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(33);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle bsm, Object ... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object linkConstant(MethodHandle bsm, Object ... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
            throw (T) e;
        }
    }
}
