/*
 * Decrypts embedded strings on demand and uses one of them as the name of a resource that is read
 * through the parent of this class's loader. The static block sizes the one-entry caches and fills
 * the encoded string. loadResource asks resolveString for that name. resolveString links a
 * MutableCallSite through the bootstrap method c and invokes its target, the caching decryptor a.
 * CallSiteLinker keeps the linked call site and the bootstrap handle, or the error that linking
 * raised, in two atomic slots, so later calls reuse the first stored result.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObfuscatedStrings2 {
  /**
   * The index fields here all evaluate to 0, so each singletonList(...).get(index) call below
   * reads the list's only element and the check that follows is just a null test.
   */
  private static int readerCloseIndex = (0 >>> 213 | 0 << -213) & ~0;
  /**
   * Shift counts use the low five bits, so 245 gives >>>21 and -245 gives <<11: 2^21 becomes 1 | 0
   * = 1, a one-entry cache; encodedCount, the reverse of the sign bit, is also 1.
   */
  private static int decodedCount = 2097152 >>> 245 | 2097152 << -245;
  private static int readerIndex = Integer.reverse(0);
  private static int encodedCount = Integer.reverse(Integer.MIN_VALUE);
  private static int streamCloseIndex = 0 >>> 178 | 0 << ~178 + 1;
  private static int streamIndex = Integer.reverse(0);
  /**
   * maskA is 0 and maskB is -1, so the maskA & maskB that loadResource passes selects index 0.
   */
  private static int maskA = Integer.reverse(0);
  private static int maskB = Integer.reverse(-1);
  private static long cipherSeed;
  private static String[] decodedStrings;
  private static String[] encodedStrings;
  private static int fallbackIndex = (0 >>> 128 | 0 << ~128 + 1) & ~0;
  private static long keySeed = Long.reverse(-1473389578157327110L);

  static {
    // The arrays must exist before initStrings writes encodedStrings[0]; an exception here
    // surfaces as ExceptionInInitializerError, and the class can no longer be used.
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    initStrings();
  }
  
  @Nullable
  public static ActionType2 loadResource() {
    try {
      // Looks the resource up through the parent of this class's loader, by the name obtained from
      // decrypting string index 0.
      InputStream resourceStream = ObfuscatedStrings2.class.getClassLoader()
          .getParent().getResourceAsStream(resolveString(maskA & maskB, keySeed));
      // The labeled block lets a missing resource jump straight to the null return below, skipping
      // parsing and the close steps.
      found: {
        ActionType2 result;
        try {
          if (resourceStream == null) {
            break found;
          }
          // Only the first line is read and handed to ActionType2.parse; an empty resource makes
          // readLine return null.
          BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStream, StandardCharsets.UTF_8));
          try {
            result = ActionType2.parse(reader.readLine());
          } catch (Throwable throwable) {
            // On a parse failure the reader is closed before rethrowing, and the outer handler
            // then closes the stream as well.
            if (Collections.<BufferedReader>singletonList(reader).get(readerIndex) != null)
              reader.close(); 
            throw throwable;
          } 
          if (Collections.<BufferedReader>singletonList(reader).get(readerCloseIndex) != null)
            reader.close(); 
        } catch (Throwable throwable) {
          if (Collections.<InputStream>singletonList(resourceStream).get(streamIndex) != null)
            resourceStream.close(); 
          throw throwable;
        } 
        if (Collections.<InputStream>singletonList(resourceStream).get(streamCloseIndex) != null)
          resourceStream.close(); 
        return result;
      }
      if (Collections.<InputStream>singletonList(resourceStream).get(fallbackIndex) != null)
        resourceStream.close(); 
      return null;
    } catch (IOException ioException) {
      // An IOException from reading or closing is wrapped unchecked; other throwables from parse
      // propagate as they are.
      throw new RuntimeException(ioException);
    } 
  }
  
  // Decrypts the encoded string at the given index and caches the result.
  private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's seed is mixed with two constants to form the 64-bit key; only the first call
    // for an index decrypts, and later calls return the cached string whatever seed they pass.
    long key = seed ^ 0x4EL ^ 0xBD395FF475678408L;
    if (decodedStrings[i] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] { 
              68, 69, 83, 47, 67, 66, 67, 47, 
              80, 75, 67, 83, 53, 80, 97, 100, 
              100, 105, 110, 103 }, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(MessageBundleEight.decode("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08dc\u08c2\u08e1\u08d4\u08ce\u08dc\u08be\u08e2\u08c9\u08e3\u08e1", (byte)73, 70));
      } 
      // Splits the key into eight bytes, most significant first: for key 0x0102030405060708, byte
      // 0 is key>>>56 = 0x01 and byte 3 is (key<<24)>>>56 = 0x04.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int keyIndex = 1; keyIndex < 8; keyIndex++)
        keyBytes[keyIndex] = (byte)(int)(key << keyIndex * 8 >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the secret key
      // factory, with a new eight-byte IV array.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key or corrupt text
      // fails with the BadPaddingException or IllegalBlockSizeException this method declares.
      decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
    } 
    return decodedStrings[i];
  }
  
  // Bootstrap method that links call sites to the string decryption method.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Finds a static method of this class by the name built from the bytes and a descriptor
    // decoded at runtime, adapts its handle to the requested type with asType, and wraps it in a
    // MutableCallSite; resolveBootstrap finds this method by the name "c" and bootstrapType.
    try {
      return new MutableCallSite(lookup.findStatic(ObfuscatedStrings2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), 
            MethodType.fromMethodDescriptorString(MessageBundleSeven.decode("\u0505\u0527\u0529\u0509\u052d\u054c\u0544\u055a\u0546\u0515\u0553\u0549\u0557\u0551\u051a\u053f\u0561\u0560\u0558\u055e\u0558\u052d", (byte)33, 70), ObfuscatedStrings2.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or conversion failure is rethrown with the requested name and type appended to
      // the message.
      throw new RuntimeException(StringDecrypterC.decode("\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0498\u047e\u049d\u0490\u048a\u0498\u047a\u049e\u0485\u049f\u049d\u0119", (byte)33, 66) + name + EncodedTextL.decode("\u0517", (byte)33, 69) + type.toString(), e);
    } 
  }
  
  private static void initStrings() {
    try {
      // Builds and initialises a decrypting cipher from cipherSeed in the same way as a, then
      // fills the encoded table.
      cipherSeed = 6863156340474163609L;
      long l = cipherSeed ^ 0xBD395FF475678408L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { 
            68, 69, 83, 47, 67, 66, 67, 47, 
            80, 75, 67, 83, 53, 80, 97, 100, 
            100, 105, 110, 103 }, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(l >>> 56L);
      for (int keyIndex = 1; keyIndex < 8; keyIndex++)
        keyBytes[keyIndex] = (byte)(int)(l << keyIndex * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With evaluation set to 1 the loop runs only for i = 0, so encodedStrings[0] receives the
      // case 0 value.
      int evaluation = 1;
      for (int i = 0; i < evaluation; i++) {
        switch (i) {
          case 0:
            encodedStrings[0] = CaptionText.decode("\u055f\u0577\u057a\u0599\u05a4\u0576\u0597\u057d\u057d\u0582\u0573\u058b\u0583\u0582\u057e\u05af\u05a7\u056f\u05ae\u058d\u05b2\u0573\u0584\u0573\u0596\u058d\u0595\u0575\u05a9\u059c\u057e\u05c0", (byte)107, 70);
            break;
          case 1:
            encodedStrings[0] = FooterText.decode("\u055f\u0577\u057a\u0599\u05a4\u0576\u0597\u057d\u057d\u0582\u0573\u058b\u0583\u0582\u057e\u05af\u05a7\u056f\u05ae\u058d\u05b2\u056b\u059f\u0577\u05ad\u05a8\u05b9\u05a3\u05b2\u05a8\u0588\u05b9", (byte)107, 70);
            break;
          case 2:
            encodedStrings[0] = EncodedTextE.decode("\u0529\u0560\u054b\u0544\u0548\u053e\u0576\u052e\u0533\u0556\u0533\u0534\u0537\u0538\u0575\u055a\u057e\u057b\u055b\u0534\u0557\u0582\u0549\u054a", (byte)107, 67);
            break;
          case 4:
            encodedStrings[0] = EncodedTextM.decode("\u0596\u0557\u055c\u0572\u055b\u0586\u0597\u05a7\u0599\u0584\u057a\u0587\u0578\u0585\u05ad\u058f\u059f\u05ad\u056a\u056b\u05aa\u0590\u0583\u05ab\u05b3\u0589\u0596\u0595\u05ab\u05b0\u0597\u057a", (byte)107, 69);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable throwable) {
      // rethrow lets any Throwable, checked or not, leave the initializer unchanged.
      throw rethrow(throwable);
    }
  }
  
  /**
   * Caches the handle to c in slot 1; a ReflectiveOperationException is converted to a
   * LinkageError and stored, so each later call rethrows that error from get instead of retrying
   * the lookup.
   */
  private static MethodHandle resolveBootstrap() {
    CallSiteLinker bootstrapSupplier = CallSiteLinker.cells.get(1);
    if (bootstrapSupplier == null)
      try {
        bootstrapSupplier = CallSiteLinker.store(1, MethodHandles.lookup()
            .findStatic(ObfuscatedStrings2.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        bootstrapSupplier = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(ex));
      } catch (LinkageError err) {
        bootstrapSupplier = CallSiteLinker.store(1, null, err);
      }  
    return (MethodHandle)bootstrapSupplier.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  /**
   * The first call links slot 0 by calling the bootstrap with a lookup, a fixed name and the (int,
   * long) to String type, which bootstrapSite checks against the call site's target.
   */
  private static String resolveString(int decodedString, long keySeed) {
    CallSiteLinker cs = CallSiteLinker.cells.get(0);
    if (cs == null)
      try {
        cs = CallSiteLinker.store(0, CallSiteLinker.bootstrapSite(resolveBootstrap(), new Object[] { MethodHandles.lookup(), "\u3e80", stringCallType() }), null);
      } catch (LinkageError err) {
        cs = CallSiteLinker.store(0, null, err);
      }  
    try {
      // invokeExact needs the static types int, long and the String cast to match the call site
      // type exactly; any mismatch throws WrongMethodTypeException.
      return (String)((CallSite)cs.get()).getTarget().invokeExact(decodedString, keySeed);
    } catch (Throwable throwable) {
      // Exceptions from the decryptor, including checked ones, propagate unchanged.
      throw CallSiteLinker.rethrowSilently(throwable);
    } 
  }
  
  private static MethodType stringCallType() {
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T)throwable;
  }
  
  /**
   * Holds either a linked value or the LinkageError raised while building it, never both.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
    
    final Object value;
    
    final LinkageError error;
    
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteLinker store(int index, Object value, LinkageError error) {
      // compareAndSet writes only into an empty slot, so when threads race, all of them return
      // whichever result was stored first.
      cells.compareAndSet(index, null, new CallSiteLinker(value, error));
      return cells.get(index);
    }
    
    Object get() {
      // A stored error is rethrown on every access, so a failed link stays failed for the life of
      // the class.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Applies the call site linking checks: the result must be a CallSite whose target type equals
     * args[2], the requested type; Errors pass through, and any other Throwable becomes a
     * BootstrapMethodError.
     */
    static Object bootstrapSite(MethodHandle bootstrapSupplier, Object... args) {
      try {
        Object callSite = bootstrapSupplier.invokeWithArguments(args);
        if (!(callSite instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)callSite).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    
    static Object bootstrapConstant(MethodHandle bootstrapSupplier, Object... args) {
      try {
        if (bootstrapSupplier.type().parameterCount() < 2 || bootstrapSupplier.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapSupplier.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    
    /**
     * Returns a LinkageError cause as it is; otherwise it picks the error that matches the
     * exception type, defaults to IncompatibleClassChangeError, and attaches the exception's
     * cause, or the exception itself when it has none.
     */
    static LinkageError toLinkageError(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause(); 
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        err = new IllegalAccessError(ex.getMessage()); 
      if (ex instanceof NoSuchMethodException)
        err = new NoSuchMethodError(ex.getMessage()); 
      if (ex instanceof NoSuchFieldException)
        err = new NoSuchFieldError(ex.getMessage()); 
      err.initCause((ex.getCause() != null) ? ex.getCause() : ex);
      return err;
    }
    
    /**
     * The unchecked cast to T lets callers throw checked exceptions without declaring them; the
     * method never returns normally.
     */
    static <T extends Throwable> RuntimeException rethrowSilently(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
