/*
 * Compresses and decompresses Netty buffers with zlib, using a reusable Deflater or Inflater
 * created by configure and a per-instance scratch array through which both directions copy their
 * output. Callers must call configure for a direction before using it and call release when done,
 * because the streams hold native memory. The messages thrown when a direction was never
 * configured are not literals: a static call site, linked once through CallSiteCache and the
 * bootstrap method, calls a, which decrypts a Base64 entry that initStrings stored at class load
 * and caches the resulting text.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCompressor {
  /**
   * Decrypted texts, indexed like encodedStrings; a fills an entry on its first request and
   * returns the stored text after that.
   */
  private static java.lang.String[] stringCache;
  
  /**
   * Base64 ciphertexts written by initStrings during class initialization and read by a.
   */
  private static java.lang.String[] encodedStrings;
  
  private static int encodedCount = (16777216 >>> 183 | 16777216 << (~ 183) + 1) & ~0;
  
  private static int cacheSize = (8192 >>> 236 | 8192 << (~ 236) + 1) & ~0;
  
  private static int sizeLimit = (1048576 >>> 244 | 1048576 << (~ 244) + 1) & ~0;
  
  private static int bufferSize = Integer.reverse(262144);
  
  private static int inflateOffset = (0 >>> 77 | 0 << (~ 77) + 1) & ~0;
  
  private static int deflateOffset = (0 >>> 104 | 0 << (~ 104) + 1) & ~0;
  
  private static long keyB = Long.reverse(7254272282460393779L);
  
  private static int keyMask;
  
  private static long keySeed;
  
  private static int keyA = (0 >>> 209 | 0 << (~ 209) + 1) & ~0;
  
  private static long keyD;
  
  private static long keyC;
  
  /**
   * Shared by every inflate and deflate call on this instance, so one instance must not run two
   * calls on different threads at the same time.
   */
  private final byte[] buffer = new byte[bufferSize];
  
  /**
   * Stays null until configure is called with deflate true, and deflate throws
   * IllegalStateException while it is null.
   */
  private Deflater deflater;
  
  /**
   * Stays null until configure is called with deflate false, and inflate throws
   * IllegalStateException while it is null.
   */
  private Inflater inflater;
  
  static {
    keyMask = -1 >>> 65 | -1 << (~ 65) + 1;
    keyC = Long.reverse(8407193787067240755L);
    keyD = Long.reverse(1152921504606846976L);
    stringCache = new java.lang.String[cacheSize];
    encodedStrings = new java.lang.String[encodedCount];
    // Runs last because it writes into encodedStrings, which must already have been allocated by
    // the line above.
    initStrings();
  }
  
  /**
   * Ends whichever streams exist, which frees their native zlib memory, but it does not clear the
   * fields.
   */
  public void release() {
    if (this.deflater != null)
      this.deflater.end(); 
    if (this.inflater != null)
      this.inflater.end(); 
  }
  
  public void inflate(ByteBuf input, ByteBuf output) {
    try {
      if (this.inflater == null)
        throw new IllegalStateException(siteInflateError(keyA & keyMask, keyB)); 
      // Copies the readable bytes into an array so the Inflater can take them; this moves the
      // input's reader index up to its writer index.
      byte[] inflaterInput = new byte[input.readableBytes()];
      input.readBytes(inflaterInput);
      this.inflater.setInput(inflaterInput);
      // Ends at the end of the compressed stream or once all input has been consumed; getTotalIn
      // counts from the last reset, which is why reset follows the loop.
      while (!this.inflater.finished() && this.inflater.getTotalIn() < inflaterInput.length) {
        int inflaterOutputLen = this.inflater.inflate(this.buffer);
        // For example, with a scratch array of n bytes and 2.5n bytes of output, the passes append
        // n, n and then 0.5n bytes.
        output.writeBytes(this.buffer, inflateOffset, inflaterOutputLen);
      } 
      // Lets the next call begin a fresh stream with getTotalIn back at zero.
      this.inflater.reset();
    } catch (Throwable throwable) {
      // Rethrows the original throwable unwrapped, including the checked DataFormatException from
      // inflate.
      throw sneakyThrow(throwable);
    } 
  }
  
  /**
   * Called once from the static initializer; any failure is rethrown unchanged, so the class fails
   * to initialize.
   */
  private static void initStrings() {
    try {
      keySeed = -3708221560862395090L;
      long keyBits = keySeed ^ 0x5B2C829CF75CDF83L;
      Cipher decoder = Cipher.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] desKeyBytes = new byte[8];
      // Splits the 64-bit key into 8 bytes, high byte first: byte i is shifted to the top and then
      // down, so a key 0x0102030405060708 gives the bytes 01 through 08.
      desKeyBytes[0] = (byte)(int)(keyBits >>> 56L);
      for (int i = 1; i < 8; i++)
        desKeyBytes[i] = (byte)(int)((keyBits << i * 8) >>> 56L); 
      SecretKey decodingKey = secretKeyFactory.generateSecret(new DESKeySpec(desKeyBytes));
      // Mode 2 is Cipher.DECRYPT_MODE.
      decoder.init(2, decodingKey, new IvParameterSpec(new byte[8]));
      int stringCount = 1;
      for (int count = 0; count < stringCount; count++) {
        switch (count) {
          case 0:
            encodedStrings[0] = StringDecoderK.decode("", (byte)34, 70);
            encodedStrings[1] = StringDecoderQ.decode("", (byte)34, 65);
            continue;
          case 1:
            encodedStrings[0] = DescriptorDecoder.decode("", (byte)34, 70);
            encodedStrings[1] = DebugTextDecoder.decode("", (byte)34, 68);
            continue;
          case 2:
            encodedStrings[0] = FailureTextDecoder.decode("", (byte)34, 68);
            continue;
          case 4:
            encodedStrings[0] = ReflectionNames.decode("", (byte)34, 65);
            continue;
        } 
      } 
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  /**
   * Compresses all readable input into output as one complete stream; finish marks the input as
   * final, so the loop runs until every compressed byte has been emitted.
   */
  public void deflate(ByteBuf input, ByteBuf output) {
    if (this.deflater == null)
      throw new IllegalStateException(siteDeflateError(sizeLimit, keyC ^ keyD)); 
    byte[] deflaterInput = new byte[input.readableBytes()];
    // Like inflate, this consumes the whole readable region of input.
    input.readBytes(deflaterInput);
    this.deflater.setInput(deflaterInput);
    this.deflater.finish();
    while (!this.deflater.finished()) {
      int deflaterOutputLen = this.deflater.deflate(this.buffer);
      output.writeBytes(this.buffer, deflateOffset, deflaterOutputLen);
    } 
    // Readies the deflater for the next buffer while keeping its level.
    this.deflater.reset();
  }
  
  // Links call sites to the string decryption method, which is looked up by its name "a".
  private static Object bootstrap(Lookup lookup, java.lang.String name, MethodType type) {
    try {
      // asType adapts the found handle to the type the caller requested, and any failure is
      // rethrown with the requested name and type in its message.
      CallSite site = new MutableCallSite(lookup.findStatic(PacketCompressor.class, new java.lang.String(new byte[] { 97 }, StandardCharsets.UTF_8), 
            
            MethodType.fromMethodDescriptorString(FailureTextDecoder.decodeDescriptor("", (byte)44, 70), 
              PacketCompressor.class.getClassLoader())).asType(type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(ReflectionNames.decodeMessage("", (byte)44, 67) + name + DescriptorDecoder.decode("", (byte)44, 70) + 
          type.toString(), e);
    } 
  }
  
  /**
   * Ends any existing streams before creating the one for the chosen direction; level is used only
   * for deflation and goes straight to Deflater, which rejects values outside -1 to 9.
   */
  public void configure(boolean deflate, int level) {
    release();
    if (deflate) {
      this.deflater = new Deflater(level);
    } else {
      this.inflater = new Inflater();
    } 
  }
  
  // Decrypts the encoded string at the given index once and caches the result.
  private static java.lang.String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The cache is keyed only by index, so a later call with a different key still gets the text
    // decrypted by the first call.
    long decodeKey = key ^ 0x8L ^ 0x5B2C829CF75CDF83L;
    if (stringCache[stringIndex] == null) {
      Cipher decoder;
      SecretKeyFactory secretKeyFactory;
      try {
        decoder = Cipher.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ByteStringDecoder.decode("", (byte)122, 70));
      } 
      byte[] desKeyBytes = new byte[8];
      desKeyBytes[0] = (byte)(int)(decodeKey >>> 56L);
      for (int i = 1; i < 8; i++)
        desKeyBytes[i] = (byte)(int)((decodeKey << i * 8) >>> 56L); 
      SecretKey decodingKey = secretKeyFactory.generateSecret(new DESKeySpec(desKeyBytes));
      decoder.init(2, decodingKey, new IvParameterSpec(new byte[8]));
      // Decodes the Base64 entry, decrypts it and reads the plaintext as UTF-8.
      stringCache[stringIndex] = new java.lang.String(decoder.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8);
    } 
    return stringCache[stringIndex];
  }
  
  /**
   * The cast to T is erased, so the throwable leaves unchanged while the compiler treats it as
   * unchecked; the return type only lets callers write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  /**
   * A write-once memo per slot for a linkage result: slot 0 serves siteInflateError, slot 1
   * bootstrapHandle and slot 2 siteDeflateError. Only one of value and error is set, and get
   * rethrows the error, so a failed link fails the same way on every later call.
   */
  private static final class CallSiteCache {
    private static final AtomicReferenceArray cells;
    
    final Object value;
    
    final LinkageError error;
    
    static {
      cells = new AtomicReferenceArray(3);
    }
    
    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // compareAndSet succeeds only while the slot is empty, so when threads race, the first
      // stored entry is kept and every racer returns it.
      PacketCompressor.CallSiteCache.cells.compareAndSet(cell, null, new PacketCompressor.CallSiteCache(value, error));
      return (PacketCompressor.CallSiteCache)PacketCompressor.CallSiteCache.cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Runs the bootstrap handle and accepts the result only if it is a CallSite whose target type
     * equals the type in args[2]; Errors pass through, and any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    /**
     * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
     * result through an identity handle for the class in args[2], which casts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    /**
     * Maps a reflection exception to the matching linkage error; for example,
     * NoSuchMethodException becomes NoSuchMethodError with the same message, and a cause that is
     * already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError)cause.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage()); 
      if (cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage()); 
      if (cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage()); 
      error.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
  
  /**
   * Links slot 0 on first use through bootstrapHandle and site, then invokes the call site target
   * with key and seed to get the message text; a link failure is cached and rethrown on each later
   * call.
   */
  private static String siteInflateError(int key, long seed) {
    PacketCompressor.CallSiteCache cached = (PacketCompressor.CallSiteCache)PacketCompressor.CallSiteCache.cells.get(0);
    if (cached == null)
      try {
        cached = PacketCompressor.CallSiteCache.keep(0, PacketCompressor.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError linkageError) {
        cached = PacketCompressor.CallSiteCache.keep(0, null, linkageError);
      }  
    try {
      CallSite site = (CallSite)cached.get();
      // invokeExact requires the call's static type, (int, long) returning String, to match
      // decodeType exactly, and the cast and argument types supply that.
      return (String)site.getTarget().invokeExact(key, seed);
    } catch (Throwable e) {
      throw PacketCompressor.CallSiteCache.pass(e);
    } 
  }
  
  /**
   * Finds a static method of this class with bootstrapType once and caches either the handle or
   * the resulting linkage error in slot 1, which both call-site slots share.
   */
  private static MethodHandle bootstrapHandle() {
    PacketCompressor.CallSiteCache cached = (PacketCompressor.CallSiteCache)PacketCompressor.CallSiteCache.cells.get(1);
    if (cached == null)
      try {
        cached = PacketCompressor.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketCompressor.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectionError) {
        cached = PacketCompressor.CallSiteCache.keep(1, null, PacketCompressor.CallSiteCache.failure(reflectionError));
      } catch (LinkageError linkageError) {
        cached = PacketCompressor.CallSiteCache.keep(1, null, linkageError);
      }  
    return (MethodHandle)cached.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { Lookup.class, 
          String.class, MethodType.class });
  }
  
  private static MethodType decodeType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }
  
  /**
   * Works like siteInflateError but uses slot 2, so the deflate message has its own linked call
   * site.
   */
  private static String siteDeflateError(int key, long seed) {
    PacketCompressor.CallSiteCache cached = (PacketCompressor.CallSiteCache)PacketCompressor.CallSiteCache.cells.get(2);
    if (cached == null)
      try {
        cached = PacketCompressor.CallSiteCache.keep(2, PacketCompressor.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError linkageError) {
        cached = PacketCompressor.CallSiteCache.keep(2, null, linkageError);
      }  
    try {
      CallSite site = (CallSite)cached.get();
      return (String)site.getTarget().invokeExact(key, seed);
    } catch (Throwable e) {
      throw PacketCompressor.CallSiteCache.pass(e);
    } 
  }
}
