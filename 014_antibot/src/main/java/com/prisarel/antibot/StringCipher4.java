/*
 * Acts as one link in a packet handler chain that accepts only the packet context it was built
 * with. Any other context throws an IllegalStateException whose message is built from two strings
 * that are decrypted when first needed. Those strings are held Base64-encoded in encryptedStrings
 * and decrypted by a, which turns a long into an eight-byte DES key and caches the text per index
 * in decryptedCache. Calls to a go through method-handle call sites that are linked on first use
 * and kept in the three CallSiteLinkage cells. The static block must size both arrays before
 * initStrings fills them.
 */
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipher4 extends PacketHandlerChain {
 /**
  * Every shifted operand is zero, so mask is 0, and selectHandler's first index is 0 & -1 = 0.
  */
 private static int mask = 0>>>108|0<<~108+1&~0 ;
 private static int textCount;
 private final PacketContext source;
 private static long seed;
 private static long key;
 private static String[] encryptedStrings;
 private static int cacheSize;
 private static long seedLow;
 private static int errorMask;
 private static int intMask;
static {
  intMask = Integer.reverse(-1);
  seed = Long.reverse(-4644950932936495818L);
  errorMask = Integer.reverse(Integer.MIN_VALUE);
  // seedLow gets the same value as seed, so both call sites hand a the same key.
  seedLow = Long.reverse(-4644950932936495818L);
  // Reversing bit 30 gives 2, so both arrays have two slots, matching the indexes 0 and 1
  // (errorMask) that selectHandler passes.
  cacheSize = Integer.reverse(1073741824);
  textCount = Integer.reverse(1073741824);
  decryptedCache = new String[cacheSize];
  encryptedStrings = new String[textCount];
  // initStrings runs last because it writes into encryptedStrings, which is allocated on the line
  // before.
  initStrings();
}
 private static String[] decryptedCache;
 private static void initStrings() {
try{
key = 7833673800910344683L;
long derived = key ^ 0x2a192362720df9dcL;
Cipher decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
    // Lays the long out big-endian, with the top eight bits as byte 0; each later index shifts
    // further left before taking the top eight bits.
    desKeyData[0] = (byte) (derived >>> 56);
    for (int i = 1; i < 8; i++)
    desKeyData[i] = (byte) (derived << i * 8 >>> 56);
    decryptionCipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
  int i = 0;int len=1;
                // len is 1, so the body runs once with i = 0 and only the case 0 branch assigns
                // the two slots.
                while ( i<len) {
      switch (i) {
          case 0:
                  encryptedStrings[0] = StringDecryptorG.decode("",(byte) 100,  69);
                  encryptedStrings[1] = StringDecoder2.decode("",(byte) 100,  70);
                  break;
          case 1:
                    encryptedStrings[0] = StringDecoderC2.decode("",(byte) 100,  67);
                    encryptedStrings[1] = StringDecoder2.decodeBlock("",(byte) 100, 66);
                    break;
          case 2:
                    encryptedStrings[0] = StringDecryptorG.decodeBlock("",(byte) 100,  65);
                    break;
          case 4:
                    encryptedStrings[0] = StringDecoderC3.decode("",(byte) 100,  69);
                    break;
      }
      i++;
  }
  
  
}catch(Throwable e){
// rethrow passes the caught Throwable on unchanged, since a static block cannot declare checked
// exceptions.
throw rethrow(e);
}
  }
 /**
  * Decrypts only on the first request for an index. The key is XORed with two constants and its
  * eight bytes become a DES key used with an eight-byte IV. The Base64-decoded entry is decrypted,
  * read as UTF-8 and cached. The index must be 0 or 1 given the array sizes.
  */
 private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
  key ^= 0x16L;
  key ^= 0x2a192362720df9dcL;
  // Without locking, concurrent first calls may each decrypt, writing the same text into the slot.
  if(decryptedCache[index] == null){
    Cipher decryptionCipher; SecretKeyFactory secretKeyFactory;
    try { decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    } catch (Exception ex) {
        throw new RuntimeException(StringDecoderD.decode("",(byte) 114,  66));
    }
    byte[] desKeyData = new byte[8];
    // For i = 1, shifting left by 8 and then right by 56 picks the second-highest byte; i = 7
    // yields the lowest byte.
    desKeyData[0] = (byte) (key >>> 56);
    for (int i = 1; i < 8; i++)
    desKeyData[i] = (byte) (key << i * 8 >>> 56);
    decryptionCipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
    decryptedCache[index] = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8); 
  }
  return decryptedCache[index];
 }
 public StringCipher4(EncodedPacket mainHandler, PacketContext source) {
  super(mainHandler, null, null);
  this.source = source;
 }

 @Override
 @Nullable
 public EncodedPacket selectHandler(PacketContext context) {
  // The comparison is by identity: only the very same PacketContext object passes, not an equal
  // one.
  if (context != this.source) {
   // The message joins the string at index 0, the given context, the string at index 1 and the
   // expected source.
   throw new IllegalStateException(decryptSite0(mask & intMask, seed) + context + decryptSite1(errorMask, seedLow) + this.source);
  }
  return super.fallbackHandler;
 }

 // Links a call site to the static string lookup method "a"
 private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
  try {
   // Finds a static method on this class with the type parsed from the decoded descriptor and
   // adapts it to the call-site type with asType. It wraps the result in a MutableCallSite, whose
   // target type CallSiteLinkage.site then checks.
   return new MutableCallSite(lookup.findStatic(StringCipher4.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",(byte) 13, 67), StringCipher4.class.getClassLoader())).asType(type));
  }
  catch (Exception ex) {
   // A lookup or adaptation failure becomes a RuntimeException naming the requested name and type,
   // with the cause kept.
   throw new RuntimeException(LinkErrorDecoder.decode("",(byte) 13, 66) + name + LinkDetailDecoder.decode("",(byte) 13, 66) + type.toString(), ex);
  }
 }

 /**
  * The unchecked cast to T lets a checked exception escape undeclared. The RuntimeException return
  * type lets callers write throw rethrow(e), so the compiler sees that branch end.
  */
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  throw (T) thrown;
 }

 /**
  * Matches bootstrap's signature, (Lookup, String, MethodType) returning Object, so a lookup can
  * find it.
  */
 private static MethodType bootstrapType() {
  Class<?> r0[] = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class};
  return MethodType.methodType(Object.class,r0);
 }
 private static MethodHandle bootstrapHandle() {
  // Cell 1 holds the bootstrap handle. The first caller resolves it, and keep stores either the
  // handle or the error so that later calls reuse that outcome.
  CallSiteLinkage result = CallSiteLinkage.cells.get(1);
  if ( result == null  ) {
   try {
    result = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher4.class, "", bootstrapType()), null);
   }
   catch (ReflectiveOperationException reflectiveError) {
    // failure converts the reflective exception into the matching LinkageError so it can be stored
    // and rethrown like a JVM linkage failure.
    result = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveError));
   }
   catch (LinkageError linkageError) {
    result = CallSiteLinkage.keep(1, null, linkageError);
   }
  }
  // get rethrows a stored error, so a failed lookup fails again on every call.
  return (MethodHandle)result.get();
 }
 /**
  * (int, long) returning String, matching a's parameters so invokeExact can call it.
  */
 private static MethodType decryptType() {
  Class<?> r0[] = new Class[]{int.class,long.class};
  return MethodType.methodType(String.class,r0);
 }
 private static String decryptSite0(int object, long i) {
  // Cell 0 caches this site. site runs the bootstrap with the lookup, an empty name and
  // decryptType, then checks the result.
  CallSiteLinkage result = CallSiteLinkage.cells.get(0);
  if ( result == null  ) {
   try {
    result = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
   }
   catch (LinkageError linkageError) {
    result = CallSiteLinkage.keep(0, null, linkageError);
   }
  }
  try {
   // invokeExact needs exactly (int, long)String, which the String cast and the argument types
   // supply. The mutable site's current target is read on each call.
   return (String)((CallSite) result.get()) .getTarget() .invokeExact(object, i);
  }
  catch (Throwable ex) {
   // pass rethrows anything from the target unchanged, including the checked exceptions a
   // declares.
   throw CallSiteLinkage.pass(ex);
  }
 }
 private static String decryptSite1(int n, long object) {
  // Works like decryptSite0 but is cached in cell 2, so the two sites link separately while
  // sharing the bootstrap handle in cell 1.
  CallSiteLinkage result = CallSiteLinkage.cells.get(2);
  if ( result == null  ) {
   try {
    result = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
   }
   catch (LinkageError linkageError) {
    result = CallSiteLinkage.keep(2, null, linkageError);
   }
  }
  try {
   return (String)((CallSite) result.get()) .getTarget() .invokeExact(n, object);
  }
  catch (Throwable ex) {
   throw CallSiteLinkage.pass(ex);
  }
 }
/**
 * Holds either a resolved value or the LinkageError from resolving it, written once per slot of
 * cells.
 */
private static final class CallSiteLinkage {
          /**
           * Slots 0 and 2 serve the two call sites; slot 1 serves the bootstrap handle.
           */
          static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3) ;
                final Object value;
                final LinkageError error;
                CallSiteLinkage(Object value , LinkageError error) {
                        this.value = value;
                        this.error = error;
                }
                static CallSiteLinkage keep(int cell,Object value , LinkageError error) {
                        // compareAndSet stores only into an empty slot, so when threads race the
                        // first result wins and every caller gets back that stored result.
                        cells.compareAndSet(cell , null  , new CallSiteLinkage(value , error));
                        return cells.get(cell);
                }
                Object get() {
                        if (this.error != null) throw this.error;
                        return this.value;
                }
                static Object site(MethodHandle bootstrap,Object... args) {
                        try {
                                Object result = bootstrap.invokeWithArguments(args);
                                // args is (lookup, name, type), so args[2] is the requested
                                // MethodType. A non-CallSite result, or a target of another type,
                                // is rejected.
                                if (!( result instanceof CallSite )) {throw new ClassCastException() ;}
                                if (!((CallSite)result).getTarget().type() .equals(args[2])) { throw new WrongMethodTypeException() ;}return result;}
                        catch (Error e) {
                                throw e ;}
                        catch (Throwable th) {
                                throw new BootstrapMethodError(th ) ;}
                }
                static Object constant(MethodHandle bs , Object... args) {
                        // Requires a bootstrap with at least two parameters and Lookup first. It
                        // invokes it and passes the result through an identity handle on the class
                        // in args[2], which casts the result to that type.
                        try {if(bs .type( ).parameterCount() < 2||bs .type( ).parameterType(0) != MethodHandles.Lookup.class){throw new BootstrapMethodError() ;} return MethodHandles .identity((Class<?>)args[2]).invoke(bs.invokeWithArguments(args));}
                        catch (Error e) {
                                throw e ;}
                        catch (Throwable th) {
                                throw new BootstrapMethodError ( th ) ;}
                }
                static LinkageError failure(ReflectiveOperationException reflectiveError) {
                        // A reflective exception already caused by a LinkageError yields that
                        // cause directly.
                        if (reflectiveError.getCause() instanceof LinkageError ) return (LinkageError)reflectiveError.getCause ();
                        // Otherwise picks the error matching the kind (access, method or field),
                        // with IncompatibleClassChangeError as the default. Its cause is set to
                        // the underlying cause, or to the exception itself if there is none.
                        LinkageError err = new IncompatibleClassChangeError(reflectiveError.getMessage ()) ;if (reflectiveError instanceof IllegalAccessException) err = new IllegalAccessError(reflectiveError.getMessage ());if (reflectiveError instanceof NoSuchMethodException) err = new NoSuchMethodError (reflectiveError .getMessage()) ; if (reflectiveError instanceof NoSuchFieldException) err = new NoSuchFieldError (reflectiveError .getMessage());err .initCause (reflectiveError.getCause() == null  ? reflectiveError : reflectiveError .getCause ());return err;}
                static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
                        throw (T)th;
                }
        }
}
