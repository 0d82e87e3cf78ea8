package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Setter;

public class PacketDecoder extends ByteToMessageDecoder {
    private static int bitMask=1073741824>>>222|1073741824<<~222+1;

    // Looked up reflectively by the name "a" in bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {long j=seed;long keySeed=j^0x0062^0xd31d28d40579d7feL;if(decodedTexts[index]==null){final Cipher desCipher;final SecretKeyFactory keyFactory;try{desCipher=Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));keyFactory=SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));}catch(Exception ex){throw new RuntimeException(EncodedStringTable10.B("",(byte)'I',66));}
        final byte[] keyBytes=new byte[8];keyBytes[0]=(byte)(keySeed>>>7*8);for(int n=1;n<keyBytes.length;n++)keyBytes[n]=(byte)(keySeed<<n*8>>>56);final SecretKey key=keyFactory.generateSecret(new DESKeySpec(keyBytes));
    desCipher.init(Cipher.DECRYPT_MODE,key,new IvParameterSpec(new byte[8]));decodedTexts[index]=new String(desCipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])),StandardCharsets.UTF_8);}return decodedTexts[index];}
    private static String textSite0(int index, long seed) {Linkage cs=Linkage.cells.get(0);if(cs==null){try{cs=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",textType()),null);}catch(LinkageError l){cs=Linkage.keep(0,null,l);}}try{return (String)((CallSite)cs.get()).getTarget().invokeExact(index, seed);}catch(Throwable t){throw Linkage.pass(t);}}
    private static MethodHandle bootstrapHandle() {Linkage cs=Linkage.cells.get(1);if(cs==null){try{cs=Linkage.keep(1,MethodHandles.lookup().findStatic(PacketDecoder.class,"",bootstrapType()),null);}catch(ReflectiveOperationException r){cs=Linkage.keep(1,null,Linkage.failure(r));}catch(LinkageError l){cs=Linkage.keep(1,null,l);}}return (MethodHandle)cs.get();}
    private static MethodType bootstrapType() {Class<?>[] p={MethodHandles.Lookup.class,String.class,MethodType.class};return MethodType.methodType(Object.class,p);}
    private static MethodType textType() {Class<?>[] p={int.class,long.class};return MethodType.methodType(String.class,p);}
    private static String textSite1(int index, long seed) {Linkage cs=Linkage.cells.get(2);if(cs==null){try{cs=Linkage.keep(2,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",textType()),null);}catch(LinkageError l){cs=Linkage.keep(2,null,l);}}try{return (String)((CallSite)cs.get()).getTarget().invokeExact(index, seed);}catch(Throwable t){throw Linkage.pass(t);}}
    private static String textSite2(int index, long seed) {Linkage cs=Linkage.cells.get(3);if(cs==null){try{cs=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",textType()),null);}catch(LinkageError l){cs=Linkage.keep(3,null,l);}}try{return (String)((CallSite)cs.get()).getTarget().invokeExact(index, seed);}catch(Throwable t){throw Linkage.pass(t);}}
    private static String textSite3(int index, long seed) {Linkage cs=Linkage.cells.get(4);if(cs==null){try{cs=Linkage.keep(4,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",textType()),null);}catch(LinkageError l){cs=Linkage.keep(4,null,l);}}try{return (String)((CallSite)cs.get()).getTarget().invokeExact(index, seed);}catch(Throwable t){throw Linkage.pass(t);}}
    private static String textSite4(int index, long seed) {Linkage cs=Linkage.cells.get(5);if(cs==null){try{cs=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",textType()),null);}catch(LinkageError l){cs=Linkage.keep(5,null,l);}}try{return (String)((CallSite)cs.get()).getTarget().invokeExact(index, seed);}catch(Throwable t){throw Linkage.pass(t);}}
    private static int zeroValue;
    private static int flagJ;   private static long seedK;	private static long seedL;
    private static int sizeM;
    private static long seedN;
    private static int frameLimit;
    private static String[] encodedTexts;
    private static long keyOne;
    private static long keyTwo;
    private static int flagG;   private static long seedH;	private static long seedI;
    private static long seedC;
    private static String[] decodedTexts;
    private static int encodedCount;
    private static int decodedCount;
    private static long seedF;
    private final AbstractBotHandler provider;
    private static long keyThree;
    private final boolean verbose;
    @Setter
    private int frameSize;

    static {
        seedF=Long.reverse(2237809191270309600l);flagG=Integer.reverse(1073741824);seedH=Long.reverse(6417149645470129888l);seedI=Long.reverse(5044031582654955520l);flagJ=Integer.reverse(0xC0000000);seedK = Long.reverse(6417149645470129888l);seedL = Long.reverse(5044031582654955520l);sizeM=1>>>222|1<<~222+1;seedN=Long.reverse(2237809191270309600l);zeroValue=Integer.reverse(0);keyOne=Long.reverse(6417149645470129888l);keyTwo=Long.reverse(5044031582654955520l);frameLimit = 0x50000 >>>-80 | 0x50000 <<80 & 0x0;decodedCount =Integer.reverse(0xA0000000);decodedTexts=new String[decodedCount];encodedCount=Integer.reverse(0xA0000000);encodedTexts=new String[encodedCount];initTables();}

    public PacketDecoder(AbstractBotHandler provider, boolean verbose) {
        frameSize = frameLimit;
        this.provider = provider;
        this.verbose = verbose;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        if (!ctx.channel().isActive()) {
            return;
        }

        SessionTracker tracker = provider.getContext().getTracker();
        PacketRegistry registry = tracker.getRegistry(verbose);

        if (buf.readableBytes() == 0) {
            return;
        }

        int packetId = ByteBufStrings.readVarInt(buf);
        PacketBase packet = registry.createPacket(packetId);
        packet.read(buf, frameSize);
        if (buf.isReadable()) {
            throw new QuietException(textSite0(zeroValue,keyOne^keyTwo)
                + packet.getClass().getSimpleName()
				+textSite1(bitMask,seedF)
				+packetId+textSite2(flagG,seedH^seedI)+tracker
				+textSite3(flagJ,seedK^seedL)+registry
				+textSite4(sizeM,seedN)+buf.readableBytes());
        }
        out.add(packet);
    }
    private static void initTables() {
    try{
        seedC=538922353096290458L;long n=seedC^0xd31d28d40579d7feL;Cipher dc=Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));SecretKeyFactory kf=SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));byte[] bytes=new byte[8];bytes[0]=(byte)(n>>>7*8);for(int i=1; i< 8; i++) bytes[i]=(byte)(n <<i*8>>>56);dc.init(2,kf.generateSecret(new DESKeySpec(bytes)),new IvParameterSpec(new byte[8]));
        for (int i = 0,c = 1 | 0; i < c; i++)
            switch (i)
            {   case 0:
                encodedTexts[0] = EncodedStringsD.E("",(byte)55,69); encodedTexts[1] = EncodedStringsE.B("",(byte)55,66); encodedTexts[2] = DescriptorDecoder2.E("",(byte)55,69); encodedTexts[3] = EncodedStringTable11.F("",(byte)55,70); encodedTexts[4] = ChannelIdentifierFactory.E("",(byte)55,69); break;case  2:
                encodedTexts[0] = EncodedStringTable5.E("",(byte)55,69); break;case  4:
                encodedTexts[0] = DescriptorStrings.D("",(byte)55,68); break;case  1:
                encodedTexts[0] = DescriptorStrings.D("",(byte)55,68); encodedTexts[1] = EncodedStringsA.E("",(byte)55,69); encodedTexts[2] = StringDecoderI.F("",(byte)55,70); encodedTexts[3] = ChannelIdentifierFactory.A("",(byte)55,65); encodedTexts[4] = EncodedStringTable13.F("",(byte)55,70); break;default:
                        break;
            }
		}catch(Throwable e){throw rethrow(e);}}
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {try{return new MutableCallSite(lookup.findStatic(PacketDecoder.class,new String(new byte[]{97},StandardCharsets.UTF_8),MethodType.fromMethodDescriptorString(DescriptorStrings.C("",(byte)2,67),PacketDecoder.class.getClassLoader())).asType(type));}catch(Exception e){throw new RuntimeException(StringCipherI.D("",(byte)2,68)+name+EncodedStringsE.E("",(byte)2,69)+type.toString(),e);}}
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(6);
        final Object value;final LinkageError error;
        Linkage(Object v,LinkageError e){value=v;error=e;}
        static Linkage keep(int i,Object v,LinkageError e){Linkage c=new Linkage(v,e);cells.compareAndSet(i,null,c);return cells.get(i);}
        Object get(){if(error!=null)throw error;return value;}
        static Object site(MethodHandle h,Object... a){try{Object s=h.invokeWithArguments(a);if(!(s instanceof CallSite))throw new ClassCastException();if(!((CallSite)s).getTarget().type().equals(a[2]))throw new WrongMethodTypeException();return s;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
        static Object constant(MethodHandle h,Object... a){try{if(h.type().parameterCount()<2||h.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)a[2]).invoke(h.invokeWithArguments(a));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
        static LinkageError failure(ReflectiveOperationException e){if(e.getCause() instanceof LinkageError)return(LinkageError)e.getCause();LinkageError l=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException)l=new IllegalAccessError(e.getMessage());if(e instanceof NoSuchMethodException)l=new NoSuchMethodError(e.getMessage());if(e instanceof NoSuchFieldException)l=new NoSuchFieldError(e.getMessage());l.initCause(e.getCause()==null?e:e.getCause());return l;}
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T{throw (T)t;}
    }
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E { throw (E)t; }
}
