package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder42;

import java.io.DataOutputStream;
import java.io.IOException;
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

final class CipherStringDecoder extends NbtTag {

    private static int cacheSize7;
    private static int cipherCount;
    private static String[] cipherTexts;
    private static String[] decodedCache3;
    private static long keySeed;
    private static long siteSeed = Long.reverse(4111787753640393899L);
    private static int enabledFlag = Integer.reverse(-2147483648);
    private static int siteIndex = Integer.reverse(0);
    private static int version = Integer.reverse(0);

    static {
        cacheSize7 = (0x1000000 >>> (24+~0+1)|0x1000000<<(~24+1))&~0;
        cipherCount = Integer.reverse(-2147483648);
        decodedCache3 = new String[cacheSize7];
        cipherTexts = new String[cipherCount];
        initStrings();
    }

    @Override
    public boolean isCompressed() {
        return enabledFlag != 0;
    }

    @Override
    public int getId() {
        return version;
    }

    private static void initStrings() {
        try {
            keySeed = -3080864580528764730L;
            final long key = keySeed ^ 0x87303e18e0e762c9L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        cipherTexts[0] = StringDecoderJ.decode("", (byte) 106, 69);
                        break;
                    }
                    case 1: {
                        cipherTexts[0] = ByteStringDecoder.decode("", (byte) 106, 68);
                        break;
                    }
                    case 2: {
                        cipherTexts[0] = StringDecoder42.decode("", (byte) 106, 67);
                        break;
                    }
                    case 4: {
                        cipherTexts[0] = StringDecoderC2.decode("", (byte) 106, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Properly decrypt string
     */
    private static String a(final int global, final long initialKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = initialKey ^ 0x5aL ^ 0x87303e18e0e762c9L;
        if (decodedCache3[global] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(StringDecoder2.decode("", (byte) 75, 68));
            }
            final byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                array[i1] = (byte) (key << i1 * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            decodedCache3[global] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[global])), StandardCharsets.UTF_8);
        }
        return decodedCache3[global];
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        write2(out);
    }

    @Override
    public String getName() {
        return invokeSite(siteIndex, siteSeed);
    }
private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
		try {
			return new MutableCallSite(l.findStatic(CipherStringDecoder.class, new String(new byte[] { (byte) 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecryptor.decrypt("", (byte) 72, 67), CipherStringDecoder.class.getClassLoader())).asType(t));
		} catch (Exception e) {
			throw new RuntimeException(StringDecoder06.decodePrefix("", (byte) 72, 70) + n + StringDecoder06.decodeSeparator("", (byte) 72, 69) + t.toString(), e);
		}
	  }
private static <T extends Throwable> RuntimeException rethrow(final Throwable t)throws T { throw (T)t; }
// Links the call site once and caches it (or its linkage error) in cell 0.
private static String invokeSite(final int i, final long n){Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,site(bootstrapHandle(),MethodHandles.lookup(),"",siteType()),null);}catch(final LinkageError linkageError){linked=Linkage.keep(0,null,linkageError);}}try{return (String)((CallSite)linked.get()).getTarget().invokeExact(i,n);}catch(final Throwable t){throw pass(t);}}
// Looks up the bootstrap method once and caches it (or its linkage error) in cell 1.
private static MethodHandle bootstrapHandle(){Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(CipherStringDecoder.class,"",bootstrapType()),null);}catch(final ReflectiveOperationException ex){linked=Linkage.keep(1,null,failure(ex));}catch(final LinkageError linkageError){linked=Linkage.keep(1,null,linkageError);}}return (MethodHandle)linked.get();}
private static MethodType bootstrapType(){return MethodType.methodType(Object.class,MethodHandles.Lookup.class,String.class,MethodType.class);}
private static MethodType siteType(){return MethodType.methodType(String.class,int.class,long.class);}
private static Object site(final MethodHandle methodHandle,final Object... array){try{final Object invokeWithArguments=methodHandle.invokeWithArguments(array);if(!(invokeWithArguments instanceof CallSite)){throw new ClassCastException();}if(!(((CallSite)invokeWithArguments).getTarget().type().equals(array[2]))){throw new WrongMethodTypeException();}return invokeWithArguments;}catch(final Error error){throw error;}catch(final Throwable t){throw new BootstrapMethodError(t);}}
private static Object constant(final MethodHandle methodHandle,final Object... array){try{if(methodHandle.type().parameterCount()<2||methodHandle.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));}catch(final Error error){throw error;}catch(final Throwable t){throw new BootstrapMethodError(t);}}
private static LinkageError failure(final ReflectiveOperationException ex){if(ex.getCause() instanceof LinkageError){return (LinkageError)ex.getCause();}LinkageError linkageError=new IncompatibleClassChangeError(ex.getMessage());if(ex instanceof IllegalAccessException){linkageError=new IllegalAccessError(ex.getMessage());}if(ex instanceof NoSuchMethodException){linkageError=new NoSuchMethodError(ex.getMessage());}if(ex instanceof NoSuchFieldException){linkageError=new NoSuchFieldError(ex.getMessage());}linkageError.initCause((ex.getCause()==null)?ex:ex.getCause());return linkageError;}
private static <T extends Throwable> RuntimeException pass(final Throwable t)throws T { throw (T)t; }
// Holds a linked value or the error that linking it raised.
private static final class Linkage{static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(2);final Object value;final LinkageError error;Linkage(final Object value,final LinkageError error){this.value=value;this.error=error;}static Linkage keep(final int cell,final Object value,final LinkageError error){cells.compareAndSet(cell,null,new Linkage(value,error));return cells.get(cell);}Object get(){if(error!=null){throw error;}return value;}}
}
