/*
 * Decrypts one string at class load and publishes it as TEXT, next to the plain ID, CODE and
 * LOADED_AT values. The static initializer sizes both arrays and lets loadEncoded fill the
 * cipher-text slot. It then calls decodeSite, which links a MutableCallSite through bootstrap on
 * first use. That call site's target is the caching decryptor a. Linkage keeps the linked call
 * site and bootstrap handle, or the error from linking them, in two atomic cells, so each is
 * resolved at most once.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringVault2 {
  private static long keyMask;
  
  private static int codeValue;
  
  /**
   * The shifts count modulo 32, so 128 >>> 231 shifts by 7 and gives 1, while 128 << -231 shifts
   * by 25 and overflows to 0; cacheSize is 1. This initializer comes before the static block in
   * the source, so it is already set when decoded is allocated.
   */
  private static int cacheSize = (128 >>> 231 | 128 << ~231 + 1) & ~0;
  
  // Decrypted strings, filled on first use
  private static String[] decoded;
  
  // Base64 cipher texts
  private static String[] encoded;
  
  private static int idValue;
  
  private static int encodedCount = Integer.reverse(Integer.MIN_VALUE);
  
  private static int textIndex;
  
  private static long keyPart;
  
  private static long seed;
  
  static {
    idValue = Integer.reverse(Integer.MIN_VALUE);
    textIndex = (0 >>> 252 | 0 << ~252 + 1) & ~0;
    keyPart = Long.reverse(-1281879151685844531L);
    keyMask = Long.reverse(2305843009213693952L);
    codeValue = Integer.reverse(1610612736);
    // Both arrays must exist before loadEncoded writes encoded[0], and before decodeSite reaches
    // a, which reads both arrays.
    decoded = new String[cacheSize];
    encoded = new String[encodedCount];
    loadEncoded();
    ID = idValue;
    // The key passed here is keyPart ^ keyMask, and a then XORs it again with its own constants
    // before using it.
    TEXT = decodeSite(textIndex, keyPart ^ keyMask);
    CODE = codeValue;
    LOADED_AT = System.currentTimeMillis();
  }
  
  /**
   * Builds a MutableCallSite whose target is a static method of this class, found by name and by a
   * descriptor from Cipher6.decode. asType adapts the target to the requested type. Any lookup
   * failure is rethrown with the call-site name and type appended to the message.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite mutableCallSite;
    try {
      mutableCallSite = new MutableCallSite(lookup.findStatic(StringVault2.class, (new String(new byte[] { 
                97 }, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(Cipher6.decode("", (byte)93, 69), StringVault2.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(DebugMessages.decode("", (byte)93, 66) + name + Cipher24.decode("", (byte)93, 67) + type.toString(), exception);
    } 
    return mutableCallSite;
  }
  
  // Decrypts the string at the given index once and caches it; looked up by name from bootstrap
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key given by the caller is only an input to this XOR, so decodeSite and a must agree on
    // these constants.
    key = key ^ 0x4L ^ 0xA97DDED038BB0475L;
    if (decoded[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(Cipher6.decodeText("", (byte)88, 67));
      } 
      // Packs the key big-endian, one byte per step, by shifting byte i to the top and keeping 8
      // bits. For example 0x0102030405060708L gives bytes 01 through 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE, and an all-zero IV is used. A wrong key or corrupt text
      // surfaces as the declared padding or block-size exceptions.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
    }
    // Later calls with the same index skip the cipher and return the cached string. An index of 1
    // or more overflows the one-slot arrays.
    return decoded[index];
  }
  
  private static void loadEncoded() {
    try {
      seed = -5511680952656745353L;
      long key = seed ^ 0xa97dded038bb0475L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8 >>> 56); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With count at 1, the loop runs once, for slot 0, which stores the EncodedStrings result in
      // encoded[0].
      int count = 1;
      for (int slot = 0; slot < count; slot++) {
        switch (slot) {
          case 0:
            encoded[0] = EncodedStrings.decode("", (byte)37, 66);
            break;
          case 1:
            encoded[0] = EncodedData.decode("", (byte)37, 69);
            break;
          case 2:
            encoded[0] = EncodedText.decode("", (byte)37, 65);
            break;
          case 4:
            encoded[0] = EncodedBlock.decode("", (byte)37, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable undeclared) {
      // Any failure, checked or not, leaves the static initializer unchecked and aborts class
      // loading.
      throw rethrow(undeclared);
    } 
  }
  
  /**
   * The cast to T is erased, so checked exceptions are thrown without being declared. The
   * RuntimeException return type only lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  /**
   * Cell 0 caches the linked call site. A LinkageError from linking is stored too, so every later
   * call rethrows the same error instead of retrying.
   */
  private static String decodeSite(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }  
    try {
      // invokeExact needs the (int, long)String shape exactly, which the argument types and the
      // String cast supply to match decodeType.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 1 caches the bootstrap handle. Reflective failures are turned into LinkageErrors by
   * failure before they are stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      try {
        linked = Linkage.keep(1, 
            MethodHandles.lookup().findStatic(StringVault2.class, "", bootstrapType()), 
            null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linked = Linkage.keep(1, null, linkageError);
      }  
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return 
      MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType decodeType() {
    Class<?>[] parameters = { int.class, long.class };
    return 
      MethodType.methodType(String.class, parameters);
  }
  
  // Holds a resolved call site or handle, or the linkage error to rethrow on each use
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet lets only the first writer fill a cell. Reading the cell back gives racing
     * callers that same stored Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Fails unless the bootstrap returns a CallSite whose target type equals arguments[2], the
     * requested MethodType. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Requires at least two parameters with a Lookup first. It runs the bootstrap and passes the
     * result through an identity handle typed by arguments[2], which converts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Returns the cause directly when it is already a LinkageError. Otherwise it picks the
     * matching error subtype, defaulting to IncompatibleClassChangeError, with the cause, or the
     * exception itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(thrown.getMessage()); 
      linkageError.initCause((thrown.getCause() == null) ? 
          thrown : 
          thrown.getCause());
      return linkageError;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
  
  public static final String TEXT;
  
  public static final int CODE;
  
  public static final long LOADED_AT;
  
  public static final int ID;
}
