package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

public class SignatureVerifier {
  private final String suffix;
  
  public String getSuffix() {
    return this.suffix;
  }
  
  // Joins prefix, message, marked address part and suffix, then compares their hash with the stored signature.
  public boolean verify(JSONObject object, String internalIP, byte[] message) {
    String signature = object.getString(linkedDecrypt(stringIndex, key));
    // Starts with the separator code point as one char, then adds internalIP from index
    // prefixStart on. A null internalIP or one shorter than prefixStart throws before any hashing.
    byte[] bytes = ((char)separator + internalIP.substring(prefixStart)).getBytes(StandardCharsets.UTF_8);
    byte[] prefixBytes = this.prefix.getBytes(StandardCharsets.UTF_8);
    byte[] suffixBytes = this.suffix.getBytes(StandardCharsets.UTF_8);
    // Sizes the buffer to the four parts end to end. For example, prefix 3 bytes, message 5,
    // address part 4 and suffix 2 give 14 bytes, and the copies below land at 0, 3, 8 and 12.
    byte[] fullMessage = new byte[prefixBytes.length + message.length + bytes.length + suffixBytes.length];
    System.arraycopy(prefixBytes, prefixOffset, fullMessage, copyOffsetDst, prefixBytes.length);
    System.arraycopy(message, copyOffsetSrc, fullMessage, prefixBytes.length, message.length);
    System.arraycopy(bytes, bytesOffset, fullMessage, prefixBytes.length + message.length, bytes.length);
    System.arraycopy(suffixBytes, suffixOffset, fullMessage, prefixBytes.length + message.length + bytes.length, suffixBytes.length);
    // The hash must match the JSON value exactly as a String, so case and spacing count.
    return HashAlgorithm.DEFAULT.hash(fullMessage).equals(signature);
  }
  
  public String getPrefix() {
    return this.prefix;
  }
  
  /**
   * Seed passed with stringIndex to linkedDecrypt to get the JSON key name.
   */
  private static long key;
  
  /**
   * Slot in decryptedStrings and encryptedStrings that holds the signature field name.
   */
  private static int stringIndex = 0 >>> 21 | 0 << ~21 + 1;
  
  /**
   * Builds a MutableCallSite on a static method of this class, named by a byte array and typed by
   * a looked-up descriptor, adapted to the requested type. Any lookup failure becomes a
   * RuntimeException that names the call.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(SignatureVerifier.class,
          new String(new byte[] { 97 }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringTable.lookup("", (byte)95, 66), SignatureVerifier.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder.decode("", (byte)95, 68) + name + ErrorDecoder.decode("", (byte)95, 70) + type.toString(), e);
    } 
  }
  
  /**
   * Code point placed before the address part in verify.
   */
  private static int separator;
  
  /**
   * Index at which verify starts taking characters from internalIP.
   */
  private static int prefixStart;
  
  /**
   * Source and destination start positions for the four array copies in verify.
   */
  private static int prefixOffset;
  
  private static int copyOffsetDst;
  
  private static int copyOffsetSrc;
  
  private static int bytesOffset;
  
  private static int suffixOffset;
  
  /**
   * Length of decryptedStrings. A null entry means that slot has not been decrypted yet.
   */
  private static int cacheSize;
  
  /**
   * Length of encryptedStrings, which holds Base64 ciphertext filled by initStrings.
   */
  private static int encryptedSize;
  
  private static String[] decryptedStrings;
  
  private static String[] encryptedStrings;
  
  private final String prefix;
  
  static {
    key = Long.reverse(707810435572867992L);
    separator = Integer.reverse(-570425344);
    prefixStart = (20 >>> 190 | 20 << -190) & ~0;
    prefixOffset = Integer.reverse(0);
    copyOffsetDst = Integer.reverse(0);
    copyOffsetSrc = 0 >>> 138 | 0 << ~138 + 1;
    bytesOffset = (0 >>> 148 | 0 << ~148 + 1) & ~0;
    suffixOffset = 0 >>> 186 | 0 << ~186 + 1;
    cacheSize = Integer.reverse(Integer.MIN_VALUE);
    encryptedSize = Integer.reverse(Integer.MIN_VALUE);
    // Both arrays must exist before initStrings runs, because it writes into encryptedStrings.
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[encryptedSize];
    initStrings();
  }
  
  public SignatureVerifier(String prefix, String suffix) {
    this.prefix = prefix;
    this.suffix = suffix;
  }
  
  private static long cipherKey;
  
  private static void initStrings() {
    try {
      cipherKey = 1856966506364357612L;
      // The key is cipherKey XOR a constant, and a() arrives at the same constant by its own XOR.
      long checked = cipherKey ^ 0xd8d42bcbac81779L;
      Cipher decryptCipher = Cipher.getInstance("");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("");
      byte[] keyBytes = new byte[8];
      // Splits the long into 8 bytes, most significant first. For example, 0x0102030405060708
      // gives bytes 01 through 08.
      keyBytes[0] = (byte)(int)(checked >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(int)(checked << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      decryptCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      // With count at 1, the loop only visits j = 0, so encryptedStrings[0] comes from KeyDecoder.
      for (int j = 0; j < count; j++) {
        switch (j) {
          case 0:
            encryptedStrings[0] = KeyDecoder.decode("", (byte)87, 69);
            break;
          case 1:
            encryptedStrings[0] = LiteralDecoder.decode("", (byte)87, 70);
            break;
          case 2:
            encryptedStrings[0] = StringTable.resolve("", (byte)87, 69);
            break;
          case 4:
            encryptedStrings[0] = TextDecoder.decode("", (byte)87, 68);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable undeclared$) {
      // Throws the caught throwable unchanged, checked or not, without wrapping it.
      throw rethrow(undeclared$);
    } 
  }
  
  // Resolved by name from the call-site bootstrap; decrypts and caches the string at the given index.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The DES key comes from the caller's key XOR two constants, so the bytes depend on the seed
    // passed in.
    long checked = key ^ 0x7cL ^ 0xd8d42bcbac81779L;
    // Decryption happens only while the slot is still empty. After that, the cached text is
    // returned whatever key is passed.
    if (decryptedStrings[index] == null) {
      Cipher decryptCipher;
      SecretKeyFactory factory;
      try {
        decryptCipher = Cipher.getInstance("");
        factory = SecretKeyFactory.getInstance("");
      } catch (Exception e) {
        throw new RuntimeException(CipherDecoder.decode("", (byte)112, 67));
      } 
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(checked >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(int)(checked << i * 8 >>> 56);
      }
      decryptCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Decodes the Base64 ciphertext, decrypts it and reads the bytes as UTF-8.
      decryptedStrings[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    } 
    return decryptedStrings[index];
  }
  
  /**
   * The unchecked cast to T lets checked exceptions escape a method that does not declare them.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
    throw (T)cause;
  }
  
  /**
   * On the first call it links a call site and stores it in cell 0; later calls reuse it. A
   * linkage failure is stored too, so every later call throws the same error.
   */
  private static String linkedDecrypt(int key, long seed) {
    try {
      SignatureVerifier.IndyLinkage slot = IndyLinkage.cells.get(0);
      if (slot == null)
        try {
          // args[2] is decryptType(), the type site() compares with the target's type.
          Object target = IndyLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType());
          // keep() uses compareAndSet, so if two threads race, both end up using whichever entry
          // was stored first.
          slot = IndyLinkage.keep(0, target, (LinkageError)null);
        } catch (LinkageError fault) {
          slot = IndyLinkage.keep(0, (Object)null, fault);
        }  
      CallSite cs = (CallSite)slot.get();
      // invokeExact needs the target type to be exactly (int, long)String, which site() checks
      // against decryptType().
      return (String)cs.getTarget().invokeExact(key, seed);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    } 
  }
  
  /**
   * Caches the bootstrap handle in cell 1. Reflective lookup failures are turned into
   * LinkageErrors by failure() and stored like any other error.
   */
  private static MethodHandle linkHandle() {
    try {
      SignatureVerifier.IndyLinkage slot = IndyLinkage.cells.get(1);
      if (slot == null)
        try {
          MethodHandle mh = MethodHandles.lookup().findStatic(SignatureVerifier.class, "", bootstrapType());
          slot = IndyLinkage.keep(1, mh, (LinkageError)null);
        } catch (ReflectiveOperationException refl) {
          slot = IndyLinkage.keep(1, (Object)null, IndyLinkage.failure(refl));
        } catch (LinkageError fault) {
          slot = IndyLinkage.keep(1, (Object)null, fault);
        }  
      return (MethodHandle)slot.get();
    } catch (Throwable undeclared$) {
      throw rethrow(undeclared$);
    } 
  }
  
  /**
   * Must match the parameter and return types of bootstrap above.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  /**
   * Must match the (int, long)String signature of a().
   */
  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }
  
  /**
   * Holds either a value or the LinkageError from trying to make it. Cell 0 holds the call site
   * and cell 1 the bootstrap handle.
   */
  private static final class IndyLinkage {
    static final AtomicReferenceArray<SignatureVerifier.IndyLinkage> cells = new AtomicReferenceArray<>(2);
    
    final Object value;
    
    final LinkageError error;
    
    IndyLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static SignatureVerifier.IndyLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new SignatureVerifier.IndyLinkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * Rethrows the stored error on every read, so a failed link never gets a second try.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2].
     * Errors pass through as they are, and anything else is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return site;
      } catch (Error fault) {
        throw fault;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters. It then casts the
     * result to the class in args[2] through an identity handle, so a wrong type ends as
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType customType = bootstrap.type();
        if (customType.parameterCount() < 2 || customType
          .parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        Class<?> endpoint = (Class<?>)args[2];
        return MethodHandles.identity(endpoint).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error fault) {
        throw fault;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    /**
     * A LinkageError cause is returned as it is. Otherwise the exception maps to a matching error
     * with the same message, such as NoSuchMethodException to NoSuchMethodError, and the cause is
     * set to the original cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException source) {
      if (source.getCause() instanceof LinkageError)
        return (LinkageError)source.getCause(); 
      LinkageError translated = new IncompatibleClassChangeError(source.getMessage());
      if (source instanceof IllegalAccessException)
        translated = new IllegalAccessError(source.getMessage()); 
      if (source instanceof NoSuchMethodException)
        translated = new NoSuchMethodError(source.getMessage()); 
      if (source instanceof NoSuchFieldException)
        translated = new NoSuchFieldError(source.getMessage()); 
      translated.initCause((source.getCause() != null) ? source.getCause() : source);
      return translated;
    }
    
    /**
     * Same unchecked-cast rethrow as rethrow(), used for failures inside linkage.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
