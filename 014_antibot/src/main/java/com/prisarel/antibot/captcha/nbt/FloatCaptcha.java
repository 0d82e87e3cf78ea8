/*
 * Holds one immutable float as a tag with type id 5, which it writes and reads as a 4-byte
 * big-endian float through DataOutputStream and DataInputStream. Its display strings (type name,
 * title, value prefix and read-error prefix) come from four Base64 labels. Each label is fetched
 * through a MutableCallSite that bootstrap links to a(int, long), which decrypts the label on its
 * first use and caches it. CallSiteLinker keeps each linked site, and the bootstrap handle, in an
 * atomic slot, so each slot links once and a linkage failure is rethrown on every later call. The
 * static block must finish before any lookup, because a() reads labels and cache.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH2;

import java.io.DataInputStream;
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

public class FloatCaptcha extends NbtTag {

    private static int cacheSize = 0;

    /**
     * Base64 ciphertexts indexed 0 to 3; filled by initStrings2 and read by a().
     */
    private static String[] labels;

    /**
     * Decrypted form of labels, same indices, filled lazily by a().
     */
    private static String[] cache;

    private static long cipherKey = 0;

    private static int labelCount = 0;

    private static int maskB = 0;

    private static int typeCode = 0;

    private static int flagsC = 0;

    private static long seedA = 0;

    private static long seedG = 0;

    private static int lengthLimit = 0;

    private static int maskC = 0;

    private static long seedE = 0;

    private static long seedB = 0;

    private static long seedC = 0;

    private static int flagsB = 0;

    private static int maskA = 0;

    private static long seedF = 0;

    private static int flagsA = 0;

    private static long seedD = 0;

static{
    // Each int below is a fixed value: Integer.reverse mirrors the bits, and (x >>> n) | (x << -n)
    // rotates right by n mod 32. For example, reverse(536870912 = 2^29) gives 2^2 = 4 label slots.
    labelCount = Integer.reverse(536870912);
    seedF = Long.reverse(4755801206503243776L);
    // 73 mod 32 = 9, so 2048 (2^11) rotated right by 9 is 4, matching labelCount; cache and labels
    // share the same four indices.
    cacheSize = (2048 >>> 73) | (2048 << -73);
    // 0x80000001 rotated right by 31 (159 mod 32) gives 3; with maskA = -1 the type-name index
    // maskC & maskA is 3.
    maskC = ((-2147483647 >>> 159) | (-2147483647 << -159)) & 0xffffffff;
    seedC = Long.reverse(4755801206503243776L);
    // Reversing the sign bit gives 1, the label index getValue uses.
    flagsB = Integer.reverse(Integer.MIN_VALUE);
    cache = new String[cacheSize];
    // 2^21 rotated right by 21 (149 mod 32) gives 1; its low bit is the result equals returns on a
    // match.
    flagsC = ((2097152 >>> 149) | (2097152 << -149)) & 0xffffffff;
    maskA = ((-1 >>> 47) | (-1 << -47)) & 0xffffffff;
    seedD = Long.reverse(8643424833102385906L);
    // 10485760 is 2^23 + 2^21; rotating right by 21 (53 mod 32) gives 2^2 + 2^0 = 5, the value
    // typeId returns.
    lengthLimit = ((10485760 >>> 53) | (10485760 << -53)) & 0xffffffff;
    seedG = Long.reverse(8643424833102385906L);
    labels = new String[labelCount];
    // 2^18 rotated right by 17 (49 mod 32) gives 2, the title's label index.
    maskB = ((262144 >>> 49) | (262144 << -49)) & 0xffffffff;
    seedB = Long.reverse(8643424833102385906L);
    // flagsA and typeCode are both 0: typeCode is the error-prefix index, and flagsA's low bit is
    // equals' result on a mismatch.
    flagsA = Integer.reverse(0 & 0xffffffff);
    seedA = Long.reverse(4755801206503243776L);
    seedE = Long.reverse(3887623626599142130L);
    typeCode = Integer.reverse(0 & 0xffffffff);
    // Runs last, after labels has been allocated, since it writes labels[0] to labels[3].
    initStrings2();
}


    @Override
    public int typeId() {
        // lengthLimit is 5 once the static block has run.
        return lengthLimit; 
    }

    @Override
    public float normalizeFloat(float f) {
        // The argument is ignored; the stored value is returned.
        return getValue5();
    }

    public final float value;

    public FloatCaptcha(float value) {
        this.value = value;
    }

    @Override
    public String getTypeName() {
        // Label index 3.
        return callTypeName(maskC & maskA, seedE);
    } 

    @Override
    public int hashCode() {
        // Uses the exact bit pattern, so the sign of zero and a NaN's payload both affect the
        // hash.
        return Float.floatToRawIntBits(value);
    }

    public String getTitle() {
        // Label index 2.
        return callTitle(maskB, seedB^seedF);
    } 

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeFloat(getValue5());
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            // A stream that ends early throws EOFException, an IOException, so it lands in the
            // catch.
            return new FloatCaptcha(stream.readFloat());
        } catch (IOException exception) {
            // Failure does not propagate. The caller gets a CaptchaMessage holding the index-0
            // label followed by the exception message, so callers must check the returned tag's
            // type.
            return new CaptchaMessage(callErrorPrefix(typeCode, seedD ^ seedC) + exception.getMessage());
        }
    }

    @Override
    public float toFloat() {
        return getValue5();
    }

    /**
     * The accessor every other value-reading method goes through.
     */
    public float getValue5() {
        return value;
    }

    // Looked up by name from bootstrap(); decrypts labels[i] once and caches it.
    private static String a(int i, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 66 and then with the same constant that initStrings2 XORs with
        // cipherKey.
        keySeed ^= 66;
    long x=0xaaedb277455e7943L;keySeed^=x;
        byte[] tempKey;
        javax.crypto.spec.DESKeySpec _keySpec;
        javax.crypto.SecretKeyFactory _keyFactory;
        // Only the first call for an index decrypts; later calls return the cached string. No lock
        // guards this check, so concurrent first calls may each decrypt and store the same result.
        if (cache[i] == null) {
            javax.crypto.Cipher cipher;
            { 
                try {
                    cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                    _keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(StringDecoderA.message("",(byte)68,68));
                }
                // Big-endian split: byte k holds bits 63-8k down to 56-8k of the seed, so
                // tempKey[0] is the top byte and tempKey[7] the lowest.
                tempKey = new byte[8];
                tempKey[0] = (byte) (keySeed >>> 56);
                for (int ki = 1; ki < 8; ki++) {
                    tempKey[ki] = (byte) (keySeed << (ki * 8) >>> 56);
                }
                _keySpec = new DESKeySpec(tempKey);
                // The IV is eight zero bytes.
                cipher.init(Cipher.DECRYPT_MODE, _keyFactory.generateSecret(_keySpec), new IvParameterSpec(new byte[8]));
            }
            // labels[i] must be valid Base64, or decoding throws IllegalArgumentException; a wrong
            // key or bad padding throws the declared checked exceptions.
            cache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(labels[i])), StandardCharsets.UTF_8);
        }
        return cache[i];
    }

    /**
     * Fills labels and also builds an initialized cipher from cipherKey. Any failure escapes
     * unchanged through rethrow, so class initialization fails.
     */
    private static void initStrings2() {
        long key;
Cipher cipher;
SecretKeyFactory _keyFactory;
DESKeySpec _keySpec;
byte[] tempKey;

        try {
    cipherKey=5713339232470814702l;
            key = cipherKey ^ 0xAAEDB277455E7943L;

            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            _keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            tempKey = new byte[8];

            tempKey[0] = (byte) (key >>> 56);
            for (int ki = 1; ki < 8; ki++) {
                tempKey[ki] = (byte) (key << (ki * 8) >>> 56);
            }
            _keySpec = new DESKeySpec(tempKey);

            cipher.init(Cipher.DECRYPT_MODE, _keyFactory.generateSecret(_keySpec), new IvParameterSpec(new byte[8]));

            // With size 1 the loop runs only ci = 0, so labels 0 to 3 come from the case-0
            // decoders.
            int size = 1;
            for (int ci = 0; ci < size; ci++) {
                switch (ci) {
                case 0:

    labels[0]=StringDecoderE.encodedLabel("", (byte) 125,68);
labels[1]=StringDecoderE2.encodedLabel("", (byte) 125,68);
labels[2]=StringDecryptorF.encodedLabel("", (byte) 125,65);
labels[3]=StringDecoderH2.encodedLabel("", (byte) 125,67);
                    break;
                case 1:

labels[0]=StringDecoderC.encodedLabel("", (byte) 125,69);
labels[1]=CaptchaStringDecoder.encodedLabel("", (byte) 125,70);
labels[2]=StringDecoderC2.encodedLabel("", (byte) 125,69);
labels[3]=DescriptorDecoder.encodedLabel("", (byte) 125,66);

                    break;
                case 2:

labels[0]=StringDecryptorE2.encodedLabel("", (byte) 125,67);
                    break;
                case 4:

labels[0]=StringDecoderH.encodedLabel("", (byte) 125,65);
                    break;
                default:
                    break;
                }
            }

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public String getValue() {
        // Label index 1 followed by the float's string form; for example, 1.5f appends "1.5".
        return callValue(flagsB, seedG ^ seedA) + getValue5();
    } 

    @Override
    public boolean equals(Object object) {
        // flagsC & 1 is 1 and flagsA & 1 is 0, so this yields true for the same object or for
        // another FloatCaptcha whose value compares equal with ==, and false otherwise.
        return (this == object)
                || (((object instanceof FloatCaptcha) && ((FloatCaptcha) object).value == value)) ? ((flagsC & 1) != 0)
                : ((flagsA & 1) != 0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 holds this site. On the first call it asks bootstrap, via CallSiteLinker.site, for a
     * (int, long)String site and stores it, or stores the LinkageError so later calls rethrow it.
     */
    private static String callTypeName(int p0,long p1){
CallSite _site;
int _slot=0;
MethodHandle _target;
CallSiteLinker linker=CallSiteLinker.cells.get(_slot);
if(linker==null){
try{
_site=(CallSite)CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType());
linker=CallSiteLinker.keep(_slot,_site,null);
}catch(LinkageError e){
linker=CallSiteLinker.keep(_slot,null,e);
}
}
try{
_site=(CallSite)linker.get();
_target=_site.getTarget();
// invokeExact needs the argument and result types to match the site type exactly, hence int, long
// and the String cast.
return(String)((MethodHandle)_target).invokeExact(p0,p1);
}catch(Throwable _e){
throw CallSiteLinker.pass(_e);
}
}

    /**
     * Slot 1 caches the bootstrap handle; failure() turns reflective exceptions into a
     * LinkageError, which is cached the same way.
     */
    private static MethodHandle bootstrapHandle(){
CallSiteLinker linker=CallSiteLinker.cells.get(1);
if(linker==null){
try{
MethodHandle value=MethodHandles.lookup().findStatic(FloatCaptcha.class,"",bootstrapType());
linker=CallSiteLinker.keep(1,value,null);
}catch(ReflectiveOperationException e){
linker=CallSiteLinker.keep(1,null,CallSiteLinker.failure(e));
}catch(LinkageError e){
linker=CallSiteLinker.keep(1,null,e);
}
}
return(MethodHandle)linker.get();
}

    /**
     * The (Lookup, String, MethodType)Object shape, matching bootstrap().
     */
    private static MethodType bootstrapType(){
MethodType _type;
Class<?>[] _types={MethodHandles.Lookup.class,String.class,MethodType.class};
_type=MethodType.methodType(Object.class,_types);
return _type;
}

    /**
     * The type each string site must have, and the type the linked target is adapted to.
     */
    private static MethodType stringSiteType(){
MethodType _type;
Class<?>[] _types={int.class,long.class};
_type=MethodType.methodType(String.class,_types);
return _type;
}

    /**
     * Same pattern as callTypeName, using slot 2.
     */
    private static String callTitle(int p0,long p1){
CallSite _site;
int _slot=2;
MethodHandle _target;
CallSiteLinker linker=CallSiteLinker.cells.get(_slot);
if(linker==null){
try{
_site=(CallSite)CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType());
linker=CallSiteLinker.keep(_slot,_site,null);
}catch(LinkageError e){
linker=CallSiteLinker.keep(_slot,null,e);
}
}
try{
_site=(CallSite)linker.get();
_target=_site.getTarget();
return(String)((MethodHandle)_target).invokeExact(p0,p1);
}catch(Throwable _e){
throw CallSiteLinker.pass(_e);
}
}

    /**
     * Same pattern, using slot 3.
     */
    private static String callErrorPrefix(int p0,long p1){
CallSite _site;
int _slot=3;
MethodHandle _target;
CallSiteLinker linker=CallSiteLinker.cells.get(_slot);
if(linker==null){
try{
_site=(CallSite)CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType());
linker=CallSiteLinker.keep(_slot,_site,null);
}catch(LinkageError e){
linker=CallSiteLinker.keep(_slot,null,e);
}
}
try{
_site=(CallSite)linker.get();
_target=_site.getTarget();
return(String)((MethodHandle)_target).invokeExact(p0,p1);
}catch(Throwable _e){
throw CallSiteLinker.pass(_e);
}
}

    /**
     * Same pattern, using slot 4.
     */
    private static String callValue(int p0,long p1){
CallSite _site;
int _slot=4;
MethodHandle _target;
CallSiteLinker linker=CallSiteLinker.cells.get(_slot);
if(linker==null){
try{
_site=(CallSite)CallSiteLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType());
linker=CallSiteLinker.keep(_slot,_site,null);
}catch(LinkageError e){
linker=CallSiteLinker.keep(_slot,null,e);
}
}
try{
_site=(CallSite)linker.get();
_target=_site.getTarget();
return(String)((MethodHandle)_target).invokeExact(p0,p1);
}catch(Throwable _e){
throw CallSiteLinker.pass(_e);
}
}

    private static final class CallSiteLinker{

/**
 * Five slots: 0, 2, 3 and 4 for the string sites, and 1 for the bootstrap handle.
 */
final Object value;final LinkageError error;static final AtomicReferenceArray<CallSiteLinker>cells=new AtomicReferenceArray<CallSiteLinker>(2 + 3);
CallSiteLinker(Object value,LinkageError error){this.value=value;this.error=error;}
/**
 * compareAndSet keeps whichever entry was stored first; a thread that loses the race returns the
 * winner's entry, so every caller sees one value per slot.
 */
static CallSiteLinker keep(int slot,Object value,LinkageError error){cells.compareAndSet(slot,null,new CallSiteLinker(value,error));return cells.get(slot);}
/**
 * An entry holding an error rethrows the same LinkageError each time rather than retrying.
 */
Object get(){if(error!=null)throw error;return value;}
/**
 * arguments[2] is the requested MethodType. A non-CallSite result or a target of another type
 * fails, and non-Error throwables are wrapped in BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap,Object...arguments){try{Object value=bootstrap.invokeWithArguments(arguments);if(!(value instanceof CallSite))throw new ClassCastException();if(!((CallSite)value).getTarget().type().equals(arguments[2]))throw new WrongMethodTypeException();return value;}catch(Error e){throw e;}catch(Throwable e){throw new BootstrapMethodError(e);}}
/**
 * Requires a Lookup first parameter and at least two parameters, then passes the bootstrap result
 * through an identity handle, casting it to the class in arguments[2].
 */
static Object constant(MethodHandle bootstrap,Object...arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error e){throw e;}catch(Throwable e){throw new BootstrapMethodError(e);}}
/**
 * Returns a LinkageError cause if one exists. Otherwise it picks IllegalAccessError,
 * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
 * IncompatibleClassChangeError, and attaches the underlying cause.
 */
static LinkageError failure(ReflectiveOperationException cause){if(cause.getCause() instanceof LinkageError)return(LinkageError)cause.getCause();LinkageError converted=new IncompatibleClassChangeError(cause.getMessage());if(cause instanceof IllegalAccessException)converted=new IllegalAccessError(cause.getMessage());if(cause instanceof NoSuchMethodException)converted=new NoSuchMethodError(cause.getMessage());if(cause instanceof NoSuchFieldException)converted=new NoSuchFieldError(cause.getMessage());converted.initCause(cause.getCause()==null?cause:cause.getCause());return converted;}
@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable throwable)throws T{throw (T)throwable;}}

    // Links the string call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup,String name,MethodType type){try{
CallSite _site;
MethodHandle _handle;
MethodType _desc;
// The target's type comes from a descriptor decoded at run time; any lookup failure becomes a
// RuntimeException naming the requested name and type.
_desc=MethodType.fromMethodDescriptorString(StringDecoder2.descriptor("", (byte) 69,69),FloatCaptcha.class.getClassLoader());
_handle=lookup.findStatic(FloatCaptcha.class,new String(new byte[] {(byte)97},StandardCharsets.UTF_8),_desc);
// asType makes the target's type equal the requested type, which CallSiteLinker.site checks.
_site=new MutableCallSite(_handle.asType(type));
return _site;
}catch(Exception e){
throw new RuntimeException(StringDecoderE.message("", (byte) 69,69)+name+CaptchaStringDecoder.message("", (byte) 69,65)+type.toString(),e);
}}

}
