/*
 * Reads PKCS#8 private keys from files or bytes, parses X.509 public keys, and encrypts or
 * decrypts byte arrays with javax.crypto. Every algorithm name and error text comes at run time
 * from a string table, not from inline literals. The static initializer fills encodedStrings
 * before any method runs. Each stringSiteN call links a MutableCallSite once through bootstrap to
 * the caching lookup a, then invokes it with an index and a salt. Linkage keeps each linked site,
 * or its linking error, in a shared atomic array. encryptPadded and decryptPayload are a pair: one
 * prepends four random bytes and the other strips them.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility class to read keys and handle cryptographic operations.
 * <p>
 * {@link #encryptPadded} and {@link #decryptPayload} also have a variant ending with `OrThrow` that
 * wraps security exceptions in a RuntimeException with error details.
 */
public class CipherUtil {

     /**
      * Integer.reverse moves the three top set bits of 0xE0000000 to the bottom, giving 7. Both
      * tables get seven slots, matching indices 0 to 6, which case 0 fills and the string site
      * tags reach.
      */
     private static int stringCacheSize = Integer.reverse(-536870912);
     private static int encodedStringCount = Integer.reverse(-536870912);
     /**
      * stringCache holds the decrypted text for each index, and a null slot means not yet
      * decrypted. encodedStrings holds the Base64 input for the same index.
      */
     private static String[] stringCache = new String [stringCacheSize];
     private static String[] encodedStrings = new String [encodedStringCount];
     /**
      * Set at the start of initStringTable; XORed with a fixed constant to give the seed for the
      * eight DES key bytes.
      */
     private static long stringTableSeed;
     static {
          // Runs once at class load, so encodedStrings is filled before any public method can
          // reach a. Any failure there is rethrown unchanged and makes class initialization fail.
          CipherUtil.initStringTable();
         }

     // Fills the encrypted string table; only the first case is reached.
     private static void initStringTable(){try{
stringTableSeed = -6675743686576457085L;
long keySeed = stringTableSeed ^ 0x90725c2413437d45L;
   Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    byte[] key = new byte[8];
                // Spreads keySeed over the key big-endian: key[i] holds bits 63-8i down to 56-8i.
                // A seed of 0x0102030405060708 gives key bytes 1 through 8. Method a repeats the
                // same steps.
                key[0] = (byte)((keySeed >>> 56));


        for (int i = 1; i < 8; i++) {
           key[i] = (byte)((keySeed << (i * 8)) >>> 56);
    }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));


int rounds = 1;
           for (int round = 0; round < rounds; round++) {
       switch (round) {
case 0:
// Each decoder call supplies the Base64 text for one slot. Method a later decrypts slot i with a
// key derived from the salt it is given.
encodedStrings[0] = StringDecoderA2.unscramble("",(byte) 91,68);
encodedStrings[1] = StringDecoderC.reveal("",(byte) 91,70);
encodedStrings[2] = StringDecoderF2.decode("",(byte) 91,65);
encodedStrings[3] = StringDecoderE.reveal("",(byte) 91,70);
encodedStrings[4] = StringDecoderE3.reveal("",(byte) 91,70);
encodedStrings[5] = StringDecoderH2.unscramble("",(byte) 91,68);
encodedStrings[6] = BaseDecryptorC.unscramble("",(byte) 91,68);
break;

case 1:
encodedStrings[0] = StringDecoderK.decrypt("",(byte) 91,66);
encodedStrings[1] = ExceptionMessageDecoder.decrypt("",(byte) 91,66);
encodedStrings[2] = StringDecoderK.unscramble("",(byte) 91,68);
encodedStrings[3] = BlockDecoder.decipher("",(byte) 91,67);
encodedStrings[4] = BaseDecryptorC.unscramble("",(byte) 91,68);
encodedStrings[5] = BlockDecoder.reveal("",(byte) 91,70);
encodedStrings[6] = StringDecoderA.decrypt("",(byte) 91,66);
break;

case 2:
encodedStrings[0] = StringDecoderE.unscramble("",(byte) 91,68);
break;

case 4:
encodedStrings[0] = BlockDecoder.unmask("",(byte) 91,69);
break;

}}} catch (Throwable thrown) {
   // sneakyThrow rethrows the original Throwable, checked or not, instead of wrapping it.
   throw sneakyThrow(thrown);
 }}




    /** ############ KeyFactory-related methods ############ */

    public static PrivateKey readPrivateKey(File file)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Try-with-resources closes the stream even when parsing fails. readBufferSize reverses
        // 2^19 to 4096 and the offsets are 0. readEndMarker evaluates to -1, the end-of-stream
        // result of read. For example, a 10000-byte file may arrive as 4096, 4096 and 1808 bytes.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[readBufferSize];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, readOffset, buffer.length)) != readEndMarker) {
                // Only bytesRead bytes are copied, so bytes left in the buffer by an earlier,
                // longer read never reach the key data.
                byteArrayOutputStream.write(buffer, bufferOffset, bytesRead);
            }
            return parsePrivateKey(byteArrayOutputStream.toByteArray());
        }
        }

    public static PrivateKey parsePrivateKey(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // privateKeyAlgTag is 1, so the KeyFactory algorithm is table entry 1, decrypted with the
        // salt privateKeySeed ^ privateKeySeedMix. A new KeyFactory is made on each call.
        return KeyFactory.getInstance(stringSite1(privateKeyAlgTag, privateKeySeed ^ privateKeySeedMix)).generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    public static PublicKey parsePublicKey(byte[] data)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // keyAlgorithmIndex evaluates to 0, so the algorithm is table entry 0. The input must be
        // X.509-encoded public key bytes.
        return KeyFactory.getInstance(stringSite4(keyAlgorithmIndex, keyAlgorithmSeed)).generatePublic(new X509EncodedKeySpec(data));
    }

    /** ############ Cipher-related methods ############ */

    public static byte[] encrypt(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                    IllegalBlockSizeException, NoSuchPaddingException {
        // cipherTag evaluates to 3 (805306368 >>> 28; the left shift overflows to 0), so the
        // transformation is entry 3. A fresh Cipher is created and initialized on every call, so
        // no cipher state carries over between calls.
        Cipher cipher = Cipher.getInstance(stringSite2(cipherTag, cipherSeed ^ cipherSeedMix));
        // encryptMode is Integer.reverse(Integer.MIN_VALUE), which is 1, the value of
        // Cipher.ENCRYPT_MODE.
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                    IllegalBlockSizeException, NoSuchPaddingException {
        // transformationTag evaluates to 6 (786432 >>> 17 is 6; the shift left by 15 overflows to
        // 0). Decryption therefore reads table entry 6, a different slot from the entry 3 used by
        // encrypt.
        Cipher cipher = Cipher.getInstance(stringSite0(transformationTag, transformationSeed));
        // decryptMode: 2097152 >>> 20 is 2 and 2097152 << 12 overflows to 0, so the mode is 2,
        // Cipher.DECRYPT_MODE.
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    // Decrypts and drops the random prefix added by encryptPadded.
    public static byte[] decryptPayload(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                    IllegalBlockSizeException, NoSuchPaddingException {
        // minPayloadLength evaluates to 4 (2^21 >>> 19), the size of the random prefix. A 3-byte
        // input throws IllegalArgumentException before any decryption, with table entry 5 followed
        // by the length 3 as its message.
        if (data.length < minPayloadLength) {
            throw new IllegalArgumentException(stringSite5(lengthErrorTag, lengthErrorSeed) + data.length);
        }

        byte[] decrypted = decrypt(data, key);
        // payloadSkipOffset reverses 2^29 to 4, matching the prefix written by encryptPadded. If
        // decryption yields fewer than 4 bytes, copyOfRange throws IllegalArgumentException
        // because from exceeds to.
        return Arrays.copyOfRange(decrypted, payloadSkipOffset, decrypted.length);
    }

    // Prepends random bytes to the data before encrypting it.
    public static byte[] encryptPadded(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                    IllegalBlockSizeException, NoSuchPaddingException {
        // paddedSizeExtra, randomBytesLength and payloadDestOffset all reverse 2^29 to 4, and the
        // other offsets are 0. For 10 input bytes the array has 14 slots: bytes 0 to 3 are random
        // and bytes 4 to 13 are the data. Empty data still gets the four-byte prefix.
        byte[] array = new byte[data.length + paddedSizeExtra];
        byte[] bytes = new byte[randomBytesLength];
        CipherProvider.random.nextBytes(bytes);
        System.arraycopy(bytes, randomOffset, array, randomDestOffset, bytes.length);
        System.arraycopy(data, payloadOffset, array, payloadDestOffset, data.length);
        return encrypt(array, key);
    }

    public static byte[] decryptOrThrow(byte[] encryptedData, Key key) {
        try {
            // Only GeneralSecurityException is wrapped. The IllegalArgumentException for short
            // input passes out of decryptPayload unchanged.
            return decryptPayload(encryptedData, key);
        } catch (GeneralSecurityException e) {
            // decryptErrorMask evaluates to -1, so the AND leaves the tag at 4 and the message is
            // table entry 4. The original exception is kept as the cause.
            throw new RuntimeException(stringSite3(decryptErrorTag & decryptErrorMask, decryptErrorSeed), e);
        }
    }

    public static byte[] encryptOrThrow(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            // Same pattern with tag 2 (Integer.reverse(2^30)) ANDed with a mask that evaluates to
            // -1, so the message is table entry 2.
            throw new RuntimeException(stringSite6(encryptErrorTag & encryptErrorMask, encryptErrorSeed), e);
        }
    }


        // ********************************************* String site arguments **********************************************************
private static int keyAlgorithmIndex = (0 >>> 19 | 0 << -19) & ~0;
/**
 * Each string site gets an index into the seven-slot table and a salt from which a derives the DES
 * key for that slot.
 */
private static long keyAlgorithmSeed = Long.reverse(-1198607959744095547L);

        private static int privateKeyAlgTag = Integer.reverse(Integer.MIN_VALUE);
        private static long privateKeySeed = Long.reverse(-4513257285488780603L);
        private static long privateKeySeedMix = Long.reverse(3314649325744685056L);

        private static int readBufferSize = Integer.reverse(524288);
        private static int readOffset = 0 >>> 1 | 0 << 31;
        private static int bufferOffset = Integer.reverse(0);
        private static int readEndMarker = -1 >>> 31 | -1 << 1;

        private static int cipherTag = (805306368 >>> 28 | 805306368 << -28) & ~0;
        private static long cipherSeed = Long.reverse(-4513257285488780603L);
        private static long cipherSeedMix = Long.reverse(3314649325744685056L);
        private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);

        private static int minPayloadLength = (2097152 >>> 51 | 2097152 << -51) & ~0;
        private static int lengthErrorTag = (-2147483646 >>> 159 | -2147483646 << ~159 + 1) & ~0;
        private static long lengthErrorSeed = Long.reverse(-1198607959744095547L);
        private static int payloadSkipOffset = Integer.reverse(536870912);

        private static int decryptErrorTag = Integer.reverse(536870912);
        private static int decryptErrorMask = -1 >>> 86 | -1 << -86;
        private static long decryptErrorSeed = Long.reverse(-1198607959744095547L);

        private static int transformationTag = (786432 >>> 81 | 786432 << -81) & ~0;
        private static long transformationSeed = Long.reverse(-1198607959744095547L);
        private static int decryptMode = 2097152 >>> 20 | 2097152 << -20;

        private static int paddedSizeExtra = Integer.reverse(536870912);
	    private static int randomBytesLength = Integer.reverse(536870912);
	    private static int randomOffset = 0 >>> 117 | 0 << -117;
	    private static int randomDestOffset = 0 >>> 16 | 0 << -16;
	    private static int payloadOffset = Integer.reverse(0);
	    private static int payloadDestOffset = Integer.reverse(536870912);

        private static int encryptErrorTag = Integer.reverse(1073741824);
		private static int encryptErrorMask = (-1 >>> 238 | -1 << -238) & ~0;
        private static long encryptErrorSeed = Long.reverse(-1198607959744095547L);

        // ***************************************************************************************************************************

private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)

  throws T { throw (T)t; }

    // Decrypts and caches an entry of the string table; found by name from bootstrap.
    private static String a(int index, long salt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
     // XORing the salt with fixed constants gives keySeed, so each salt yields its own DES key.
     // The key bytes are then spread exactly as in initStringTable.
     long keySeed = salt ^ 0x74L ^ 0x90725c2413437d45L;
    // The cache is checked by index only. The salt of the first successful call for an index
    // decides the cached text, and later salts for that index are ignored.
    if (stringCache[index] == null) {
                   Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
           // This message comes from a separate decoder rather than the table, because decrypting
           // table entries needs the very objects that just failed.
           throw new RuntimeException(StringDecoderA.decode("", (byte) 93, 65));
    }
           byte[] key = new byte[8];
                   key[0] = (byte)((keySeed >>> 56));


        for (int i = 1; i < 8; i++) {
           key[i] = (byte)((keySeed << (i * 8)) >>> 56);
    }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
        // If doFinal fails, for example with BadPaddingException, the exception leaves before
        // stringCache is set, so the slot stays null and the next call retries.
        stringCache[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
         }
     return stringCache[index];
        }

    
/**
 * Used by decrypt. Each stringSiteN links lazily in its own Linkage slot: stringSite0 uses slot 0
 * and stringSite1 to stringSite6 use slots 2 to 7. A LinkageError from linking is stored too, so
 * every later call rethrows it.
 */
private static String stringSite0(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(0);
if(linked==null){linked=Linkage.keep(0,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(0,null,error);
}
  // invokeExact needs the String cast and the exact int and long argument types of stringSiteType.
  // Linkage.pass rethrows whatever the target throws, including checked exceptions from a, without
  // wrapping.
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}
        /**
         * Finds a static method of CipherUtil from a byte-built name and a descriptor from
         * SiteDescriptorDecoder, resolved with this class's loader. It adapts the handle with
         * asType to the requested type and wraps it in a MutableCallSite. A lookup failure becomes
         * a RuntimeException naming the requested name and type.
         */
        private static Object bootstrap(
            MethodHandles.Lookup caller, String name, MethodType type) {
                try {
                String name0;
    name0 = new String(new byte[]{97},StandardCharsets.UTF_8);
                    String desc = SiteDescriptorDecoder.decode("", (byte) 111, 65);

                    return new MutableCallSite(
                            caller.findStatic(
                                    CipherUtil.class,
                                    name0,
                                    MethodType.fromMethodDescriptorString(
                                            desc, CipherUtil.class.getClassLoader()))
                            .asType(type));
                } catch (Exception e) {
                    throw new RuntimeException(
                            SiteErrorDecoder.reveal("", (byte) 111, 70)
                                    + name
                                    + SiteTypeDecoder.decrypt("", (byte) 111, 66)
                                    + type.toString(),
                            e);
                }
                }

/**
 * Resolves the bootstrap method once and keeps its MethodHandle in slot 1. A reflective failure is
 * turned into a LinkageError by Linkage.failure and stored, so each later get throws it.
 */
private static MethodHandle bootstrapHandle(){

Linkage linked; 
try {linked=Linkage.cells.get(1);
  if(linked==null){linked=Linkage.keep(1,MethodHandles.lookup().findStatic(CipherUtil.class, new String(new byte[]{},StandardCharsets.UTF_8), bootstrapType()),null);
}}catch(ReflectiveOperationException error){linked=Linkage.keep(1,null,Linkage.failure(error));
}catch(LinkageError error){linked=Linkage.keep(1,null,error);
}return(MethodHandle)linked.get();
}

/**
 * Must match bootstrap's signature, (Lookup, String, MethodType) returning Object, or findStatic
 * cannot resolve it.
 */
private static MethodType bootstrapType(){
Class<?>[] parameters = {MethodHandles.Lookup.class,String.class,MethodType.class};
return MethodType.methodType(Object.class,parameters);
}

/**
 * Every string site's target must have this type; Linkage.site compares the linked target's type
 * against it.
 */
private static MethodType stringSiteType(){
Class<?>[] parameters = {int.class,long.class};
return MethodType.methodType(String.class,parameters);
}

/**
 * Used by parsePrivateKey; slot 2.
 */
private static String stringSite1(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(2);
if(linked==null){linked=Linkage.keep(2,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(2,null,error);
}
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}

/**
 * Used by encrypt; slot 3.
 */
private static String stringSite2(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(3);
if(linked==null){linked=Linkage.keep(3,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(3,null,error);
}
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}

/**
 * Used by decryptOrThrow; slot 4.
 */
private static String stringSite3(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(4);
if(linked==null){linked=Linkage.keep(4,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(4,null,error);
}
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}

/**
 * Used by parsePublicKey; slot 5.
 */
private static String stringSite4(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(5);
if(linked==null){linked=Linkage.keep(5,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(5,null,error);
}
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}

/**
 * Used by decryptPayload for the short-input message; slot 6.
 */
private static String stringSite5(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(6);
if(linked==null){linked=Linkage.keep(6,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(6,null,error);
}
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}

/**
 * Used by encryptOrThrow; slot 7.
 */
private static String stringSite6(int index,long salt){  Linkage linked;

try {linked=Linkage.cells.get(7);
if(linked==null){linked=Linkage.keep(7,
  Linkage.site(bootstrapHandle(),
MethodHandles.lookup(),
new String(new byte[]{},StandardCharsets.UTF_8),
stringSiteType()),null);
}} catch (LinkageError error) {linked=Linkage.keep(7,null,error);
}
  try { return (String)((CallSite)linked.get()).getTarget().
invokeExact(index,salt);
} catch (Throwable thrown){throw Linkage.pass(thrown);
}
}



/**
 * Holds the outcome of one linking step: either a value (a call site or a method handle) or the
 * LinkageError the step failed with.
 */
private static final class Linkage {

/**
 * Has eight slots: 0 and 2 to 7 for the string sites and 1 for the bootstrap handle. All threads
 * share it through atomic operations.
 */
private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells=

new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(8);

private final Object value;

private final LinkageError error;

Linkage(Object value,LinkageError error){this.value=value;this.error=error;

}

static Linkage keep(int index,Object value,LinkageError error){
// compareAndSet writes only into an empty slot. If two threads link at once, the first stored
// outcome wins and both return it, and a stored error is never replaced.
cells.compareAndSet(index,null,new Linkage(value,error));
return cells.get(index);
}

/**
 * Rethrowing the stored error makes a failed link fail the same way on every call instead of
 * retrying.
 */
Object get(){if(error!=null)throw error;
return value; }

/**
 * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite whose
 * target type equals args[2]. Errors pass through. Any other failure, such as bootstrap's
 * RuntimeException, becomes a BootstrapMethodError, which callers catch and store as a
 * LinkageError.
 */
static Object site(MethodHandle bootstrap,Object ...args){
try{Object site=bootstrap.invokeWithArguments(args);
if(!(site instanceof CallSite))throw new ClassCastException();
if(!((CallSite)site).getTarget().type().equals(args[2]))

throw new WrongMethodTypeException(); return site; }
catch(Error error){ throw error; }
catch(Throwable failure){ throw new BootstrapMethodError(failure); } }

static Object constant(MethodHandle bootstrap,Object ...args){
try{if(bootstrap.type().parameterCount()<2

||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)

throw new BootstrapMethodError(); return MethodHandles.identity
((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); }
catch(Error error){ throw error; }
catch(Throwable failure){ throw new BootstrapMethodError(failure); } }

/**
 * If the cause is already a LinkageError, it is returned as is. Otherwise IllegalAccessException,
 * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything else maps
 * to IncompatibleClassChangeError. The new error's cause is the original cause, or the exception
 * itself when it has none.
 */
static LinkageError failure(ReflectiveOperationException e){

if(e.getCause()instanceof LinkageError)
return (LinkageError)e.getCause();
LinkageError error=new IncompatibleClassChangeError(e.getMessage());

if(e instanceof IllegalAccessException)

error=new IllegalAccessError(e.getMessage());
if(e instanceof NoSuchMethodException)

error=new NoSuchMethodError(e.getMessage());

if(e instanceof NoSuchFieldException)error=new NoSuchFieldError(e.getMessage());
error.initCause(e.getCause()==null?e:e.getCause());return error;}

/**
 * The cast to T is unchecked and erased, so any Throwable leaves unchanged without being declared.
 * Callers write throw pass(x) so the compiler sees that control ends there.
 */
static <T extends Throwable>RuntimeException pass(Throwable error)throws T{
throw (T)error; } }
}
