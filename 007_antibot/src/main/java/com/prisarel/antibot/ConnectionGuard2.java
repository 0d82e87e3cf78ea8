package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

@ChannelHandler.Sharable
public class ConnectionGuard2 extends ChannelInboundHandlerAdapter {
    private static int encodedCount;
    private static long seedLongS;
    private static int seedL;
    private static long encodedSize;
    private static int zeroIntAm;
    private static String[] decodedStrings;
    private static long nullCountJ;
    public static final String handlerName;
    private static int indexZ;
    private static int maskH;
    private static long cipherSeedC;
    private static int zeroIntAc;
    private static int mask13631488;
    private static int maskW;
    private static long seedLongAf;
    private static long seedLongD;
    private static int zeroIntAg;
    private static int lengthR;
    private static long seedLongP;
    private static int handlerPrefixE;
    private static int pipelineKey = Integer.reverse(0);
    private static long pipelineSeedB = Long.reverse(-7794879740866996408L);
    private static int mask81920;
    private static long seedLongAp;
    private static long seedLongM;
    private static final Field channelWrapperField;
    private static long seedLongAr;
    private static long seedLongF;
    private static long seedLongU;
    private static long seedLongAb;
    private static long seedLongG;
    private static int maskAa;
    private static int maskAd;
    private static long seedLongAo;
    private static long seedLongAl;
    private static long seedLongY;
    private static long seedLongQ;
    private final AntiBotContext plugin;
    private static int lengthT;
    private static long keyLongK;
    private static int maskI;
    private final AntiBotPlayer joinVerifier;
    private static int maskAn;
    private static int maskAj;
    private static int arraySizeAh;
    private static long seedLongAe;
    private static int pipelineIndexN;
    private static String[] encryptedStrings;
    private static long seedLongV;
    private static int zeroIntS;
    private static int maskAq;
    private static int maskCMin = Integer.reverse(Integer.MIN_VALUE);

    static {
        seedLongD = Long.reverse(-7794879740866996408L);
        handlerPrefixE = 256 >>> 135 | 256 << ~135 + 1;
        seedLongF = Long.reverse(-6641958236260149432L);
        seedLongG = Long.reverse(3458764513820540928L);
        maskH = (1024 >>> 106 | 1024 << ~106 + 1) & ~0;
        maskI = Integer.reverse(-1073741824);
        nullCountJ = Long.reverse(-6641958236260149432L);
        keyLongK = Long.reverse(3458764513820540928L);
        seedL = Integer.reverse(536870912);
        seedLongM = Long.reverse(-7794879740866996408L);
        pipelineIndexN = (0 >>> 233 | 0 << ~233 + 1) & ~0;
        mask81920 = (81920 >>> 46 | 81920 << ~46 + 1) & ~0;
        seedLongP = Long.reverse(-6641958236260149432L);
        seedLongQ = Long.reverse(3458764513820540928L);
        lengthR = (128 >>> 39 | 128 << ~39 + 1) & ~0;
        zeroIntS = 0 >>> 44 | 0 << ~44 + 1;
        lengthT = 3 >>> 191 | 3 << ~191 + 1;
        seedLongU = Long.reverse(-6641958236260149432L);
        seedLongV = Long.reverse(3458764513820540928L);
        maskW = (57344 >>> 205 | 57344 << ~205 + 1) & ~0;
        encodedSize = Long.reverse(-6641958236260149432L);
        seedLongY = Long.reverse(3458764513820540928L);
        indexZ = 0 >>> 33 | 0 << ~33 + 1;
        maskAa = (268435456 >>> 25 | 268435456 << -25) & ~0;
        seedLongAb = Long.reverse(-7794879740866996408L);
        zeroIntAc = Integer.reverse(0);
        maskAd = Integer.reverse(-1879048192);
        seedLongAe = Long.reverse(-6641958236260149432L);
        seedLongAf = Long.reverse(3458764513820540928L);
        zeroIntAg = Integer.reverse(0);
        arraySizeAh = (26624 >>> 107 | 26624 << -107) & ~0;
        mask13631488 = 13631488 >>> 84 | 13631488 << -84;
        maskAj = (167772160 >>> 152 | 167772160 << ~152 + 1) & ~0;
        encodedCount = (-1 >>> 73 | -1 << ~73 + 1) & ~0;
        seedLongAl = Long.reverse(-7794879740866996408L);
        zeroIntAm = Integer.reverse(0);
        maskAn = Integer.reverse(-805306368);
        seedLongAo = Long.reverse(-6641958236260149432L);
        seedLongAp = Long.reverse(3458764513820540928L);
        maskAq = Integer.reverse(805306368);
        seedLongAr = Long.reverse(-6641958236260149432L);
        seedLongS = Long.reverse(3458764513820540928L);
        decodedStrings = new String[arraySizeAh];
        encryptedStrings = new String[mask13631488];
        initEncryptedStrings();
        handlerName = linkedString0(maskAj & encodedCount, seedLongAl);
        channelWrapperField = ReflectionHelper.methodAccessible(UserConnection.class, ChannelWrapper.class, zeroIntAm);
        linkedString1(maskAn, seedLongAo ^ seedLongAp);
        if (channelWrapperField == null) {
            throw new IllegalArgumentException(linkedString2(maskAq, seedLongAr ^ seedLongS));
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuard2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.read("", (byte)74, 69), ConnectionGuard2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherErrors.decode("", (byte)74, 70) + name + ChatMessageTable.lookup("", (byte)74, 67) + type.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeedC = 1363426704590162885L;
            long key = cipherSeedC ^ 0xdadd3c573f6af944L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int passes = 1;
            for(int index = 0; index < passes; ++index) {
                switch(index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder11.read("", (byte)55, 69);
                        encryptedStrings[1] = StringDecoder1.lookup("", (byte)55, 67);
                        encryptedStrings[2] = TextDecoderC.lookup("", (byte)55, 67);
                        encryptedStrings[3] = ErrorMessageDecoder.fetch("", (byte)55, 66);
                        encryptedStrings[4] = StringDecoder13.read("", (byte)55, 69);
                        encryptedStrings[5] = StringDecoder1.fetch("", (byte)55, 66);
                        encryptedStrings[6] = StringDecoder12.read("", (byte)55, 69);
                        encryptedStrings[7] = StringDecoder12.read("", (byte)55, 69);
                        encryptedStrings[8] = StringDecoder2.read("", (byte)55, 69);
                        encryptedStrings[9] = StringDecoder5.lookup("", (byte)55, 67);
                        encryptedStrings[10] = StringDecoder8.decode("", (byte)55, 70);
                        encryptedStrings[11] = CipherErrors.decode("", (byte)55, 70);
                        encryptedStrings[12] = StringDecoder17.read("", (byte)55, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderJ.resolve("", (byte)55, 68);
                        encryptedStrings[1] = TextDecoderC.lookup("", (byte)55, 67);
                        encryptedStrings[2] = TextDecoderC.fetch("", (byte)55, 66);
                        encryptedStrings[3] = ErrorMessageDecoder.load("", (byte)55, 65);
                        encryptedStrings[4] = StringDecoder13.decode("", (byte)55, 70);
                        encryptedStrings[5] = StringDecoder7.resolve("", (byte)55, 68);
                        encryptedStrings[6] = StringDecoderJ.load("", (byte)55, 65);
                        encryptedStrings[7] = ChatMessageTable.read("", (byte)55, 69);
                        encryptedStrings[8] = CipherStringsDelta.decode("", (byte)55, 70);
                        encryptedStrings[9] = StringDecoder8.load("", (byte)55, 65);
                        encryptedStrings[10] = StringDecoder16.resolve("", (byte)55, 68);
                        encryptedStrings[11] = ErrorMessageDecoder.read("", (byte)55, 69);
                        encryptedStrings[12] = StringDecryptorD.load("", (byte)55, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoderC.load("", (byte)55, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherStringsTheta.resolve("", (byte)55, 68);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Looked up by the name "a" from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0xcL ^ 0xdadd3c573f6af944L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrors.resolve("", (byte)123, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper) {
            DefinedPacket pkt = ((PacketWrapper)msg).packet;
            if (pkt instanceof ClientSettings && this.joinVerifier.isOnline()) {
                ClientSettings packet = (ClientSettings)pkt;
                String locale = packet.getLocale();
                byte viewDistance = packet.getViewDistance();
                this.plugin.getCaptchaLogger().logClientSettings(this.joinVerifier, locale, viewDistance);
            }
        }

        super.channelRead(ctx, msg);
    }

    @Generated
    private ConnectionGuard2(AntiBotContext plugin, AntiBotPlayer joinVerifier) {
        this.plugin = plugin;
        this.joinVerifier = joinVerifier;
    }

    public static boolean inject(AntiBotContext plugin, ProxiedPlayer player, AntiBotPlayer joinVerfier) {
        try {
            ChannelWrapper channelWrapper = (ChannelWrapper)channelWrapperField.get(player);
            ChannelPipeline pipeline = channelWrapper.getHandle().pipeline();
            if (pipeline.get(linkedString3(pipelineKey, pipelineSeedB)) != null) {
                pipeline.addAfter(linkedString4(maskCMin, seedLongD), linkedString5(handlerPrefixE, seedLongF ^ seedLongG), new ConnectionGuard2(plugin, joinVerfier));
                return maskH != 0;
            } else
                {
                player.disconnect(TextComponent.fromLegacyText(linkedString6(maskI, nullCountJ ^ keyLongK)));
                if (Logger2.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    String format = linkedString7(seedL, seedLongM);
                    int i = pipelineIndexN;

                    for(String pipelineName : pipeline.toMap().keySet()) {
                        sb.append(linkedString8(mask81920, seedLongP ^ seedLongQ));
                        Object[] formatArgs = new Object[lengthR];
                        formatArgs[zeroIntS] = i++;
                        sb.append(String.format(format, formatArgs)).append(pipelineName);
                    }

                    Logger2.debug(linkedString9(lengthT, seedLongU ^ seedLongV) + player.getName() + linkedString10(maskW, encodedSize ^ seedLongY) + sb, new Object[indexZ]);
                }
            }

            return zeroIntAg != 0;
        } catch (Exception e) {
            Logger2.error(linkedString11(maskAa, seedLongAb), e, new Object[zeroIntAc]);
            player.disconnect(TextComponent.fromLegacyText(linkedString12(maskAd, seedLongAe ^ seedLongAf) + e.getMessage()));
            return zeroIntAg != 0;
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String linkedString0(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConnectionGuard2.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString2(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString3(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString4(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString5(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString6(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString7(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString8(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString9(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString10(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString11(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static String linkedString12(int index, long seed) {
        CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, (Object)null, error);
            }
        }

        String result;
        try {
            result = (String)((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (CallSiteLinker)null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createSite(MethodHandle bootstrap, Object... stack) {
            try {
                Object made = bootstrap.invokeWithArguments(stack);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(stack[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... stack) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)stack[2]).invoke(bootstrap.invokeWithArguments(stack));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}
