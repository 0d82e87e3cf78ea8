/*
 * Implements a MessageSink that prints sanitized text to standard output, answers every permission
 * check with the enabled flag, and rejects send and getValue. The name is kept encrypted: getName
 * passes a slot index and a derived key to callDecrypt. callDecrypt links a MutableCallSite
 * through a bootstrap handle shaped like createCallSite, then invokes its target, which
 * Base64-decodes, DES-decrypts and caches one entry of encryptedStrings. The static block sizes
 * both string tables and fills encryptedStrings before INSTANCE is created. CallSiteCell keeps the
 * linked objects, or the linking error, in a shared two-slot array.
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor is private, so INSTANCE is the only instance.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class AntiBotMessenger implements MessageSink {

  private static String[] encryptedStrings;
  private static String[] decryptedCache;
  private static int encryptedCount;
  private static int cacheSize;
  private static long desKey;
  public static final AntiBotMessenger INSTANCE;
  /**
   * Field initializers run before the static block, so keyBase is set before keyMask; getName
   * combines the two with XOR.
   */
  private static long keyBase = Long.reverse(-2157355672305343931L);
  private static long keyMask;
  private static int enabled;
  private static int verbose;
  /**
   * Integer.reverse(0) is 0, so getName reads slot 0, the only slot the tables have.
   */
  private static int keyIndex = Integer.reverse(0);

  @Override
  public String getName() {
    // After the first call, a returns the decrypted name from decryptedCache.
    return callDecrypt(keyIndex, keyBase ^ keyMask);
  }

  @Override
  public <T> T getValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasPermission(String permission) {
    // The static block sets enabled to 1, so every permission, null included, gets true.
    return enabled != 0;
  }

  @Override
  public void send(String message) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void sendRaw(String message) {
    // verbose is 1, so applyPatterns always receives true here.
    System.out.println(TextSanitizer.applyPatterns(message, verbose != 0));
  }

  private static void initEncryptedStrings() {
    try {
      desKey = -6753419923678957497L;
      // The DES key is the stored long XOR a fixed mask, the same mask that a applies to its key.
      long encKey = desKey ^ 0x51e4270d24645ceaL;
      Cipher cipher =
          Cipher.getInstance(
              new String(
                  new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory =
          SecretKeyFactory.getInstance(
              new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] entropy = new byte[8];
      entropy[0] = (byte) (encKey >>> 56);
      int i = 1;
      while (i < 8) {
        // Shifting left by i*8 moves byte i to the top, and >>>56 keeps it, giving big-endian
        // order: 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
        entropy[i] = (byte) (encKey << i * 8 >>> 56);
        ++i;
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, factory.generateSecret(new DESKeySpec(entropy)), new IvParameterSpec(new byte[8]));
      // With the bound at 1, only case 0 runs, filling the single slot of encryptedStrings.
      int endIndex_encryptedStrings = 1;
      int counter = 0;
      while (counter < endIndex_encryptedStrings) {
        switch (counter) {
          case 0x0: {
            encryptedStrings[0] = StringDecoderC4.decode("", (byte) 19, 68);
            break;
          }
          case 0x1: {
            encryptedStrings[0] = StringDecoder2.decode("", (byte) 19, 68);
            break;
          }
          case 0x2: {
            encryptedStrings[0] = StringDecoderC2.decode("", (byte) 19, 69);
            break;
          }
          case 0x4: {
            encryptedStrings[0] = StringDecoderE2.decode("", (byte) 19, 67);
            break;
          }
        }
        ++counter;
      }
      return;
    }
    catch (Throwable throwable) {
      // sneakyThrow rethrows the original throwable unwrapped, even a checked one.
      throw sneakyThrow(throwable);
    }
  }

  // Looked up by name from createCallSite; decrypts and caches one string.
  private static String a(int string_index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The incoming key is XORed with two constants, so callers must pass a value that the same
    // XORs turn into the right DES key.
    key = key ^ 0x62L ^ 0x51e4270d24645ceaL;
    // A null slot means not yet decrypted; once filled, later calls skip the cipher work.
    if (decryptedCache[string_index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      }
      catch (Exception e) {
        throw new RuntimeException(StringDecoderC2.decodeMessage("", (byte)98, 68));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte)(key << i * 8 >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
      // The stored text is Base64, decoded to ciphertext, decrypted, then read as UTF-8.
      decryptedCache[string_index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[string_index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[string_index];
  }

  static {
    // Each x >>> n | x << (-n & 31) below rotates right by n mod 32. For enabled, 122 mod 32 is
    // 26, and 2^26 rotated right by 26 is 1.
    keyMask = Long.reverse(5044031582654955520L);
    int offset = 122;
    enabled = 67108864 >>> offset | 67108864 << (~offset + 1 & 0xFFFFFFFF);
    offset = 11;
    // 2048 is 2^11 rotated right by 11, giving verbose 1.
    verbose = 2048 >>> offset | 2048 << (~offset + 1 & 0xFFFFFFFF);
    // Reversing the sign bit gives 1, so decryptedCache has one slot.
    cacheSize = Integer.reverse(Integer.MIN_VALUE);
    offset = 142;
    // 142 mod 32 is 14, and 16384 is 2^14, so encryptedCount is 1.
    encryptedCount = 16384 >>> offset | 16384 << (~offset + 1 & 0xFFFFFFFF);
    // Both arrays must exist before initEncryptedStrings writes slot 0.
    decryptedCache = new String[cacheSize];
    encryptedStrings = new String[encryptedCount];
    AntiBotMessenger.initEncryptedStrings();
    INSTANCE = new AntiBotMessenger();
  }
  /**
   * Generic erasure makes the cast unchecked, so any throwable escapes without a throws clause.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
  private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
    try {
      MethodHandle originalHandle = lookup.findStatic(AntiBotMessenger.class, new String(new byte[]{97}, StandardCharsets.UTF_8)
              , MethodType.fromMethodDescriptorString(StringCipherM.decode("", (byte)62, 67), AntiBotMessenger.class.getClassLoader()));
      // asType adapts the found handle to the requested call type; a mismatch throws and is
      // reported by the catch below.
      return new MutableCallSite(originalHandle.asType(methodType));
    }
    catch (Exception e) {
      // The message names the requested method and its type, and the cause is kept.
      String string = StringDecoderC4.decodeMessage("", (byte)62, 66);
      string = string + methodName + CipherStringsFive.decode("", (byte)62, 67) + methodType.toString();
      throw new RuntimeException(string, e);
    }
  }

  // Links the call site lazily through the bootstrap handle and invokes it.
  private static String callDecrypt(int arg0, long arg1) {
    // Slot 0 holds the linked call site.
    CallSiteCell CallSiteCell_cell_decrypt = CallSiteCell.cells.get(0);
    if(CallSiteCell_cell_decrypt == null) {
      try {
        CallSiteCell_cell_decrypt = CallSiteCell.keep(0, CallSiteCell.site(decryptHandle(), MethodHandles.lookup(), new String (new byte[] {}, StandardCharsets.UTF_8), decryptType() ), null );
      } catch (LinkageError err) {
        // Storing the error makes every later call rethrow the same LinkageError from get.
        CallSiteCell_cell_decrypt =  CallSiteCell.keep(0, null, err);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which CallSiteCell.site checked
      // against decryptType when linking.
      return (String) ((CallSite) CallSiteCell_cell_decrypt.get() ).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thr) {
      throw CallSiteCell.pass(thr);
    }
  }
  
  
  private static MethodHandle decryptHandle() {
    // Slot 1 holds the bootstrap handle.
    CallSiteCell CallSiteCell_cell_decryptHandle = CallSiteCell.cells.get(1);
    if(CallSiteCell_cell_decryptHandle == null) {
      try {
        CallSiteCell_cell_decryptHandle = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntiBotMessenger.class,new String(new byte[] {}, StandardCharsets.UTF_8), lookupType() ), null );
      } catch (ReflectiveOperationException  ex) {
        // Reflective failures become the matching LinkageError before being stored.
        CallSiteCell_cell_decryptHandle = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
      } catch (LinkageError err) {
        CallSiteCell_cell_decryptHandle =  CallSiteCell.keep(1, null, err);
      }
    } 
    return (MethodHandle) CallSiteCell_cell_decryptHandle.get();
  }
  
  
  /**
   * This is the (Lookup, String, MethodType)Object shape of createCallSite.
   */
  private static MethodType lookupType() {
    return MethodType.methodType(Object.class, new Class<?>[] {
      MethodHandles.Lookup.class,String.class,MethodType.class
    });
  }
  
  
  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class<?>[] {
      int.class,long.class
    });
  }
  private static final 
  class CallSiteCell {
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(2);
    final Object value;
    final LinkageError error;
    CallSiteCell(Object value, LinkageError error) { this.value = value; this.error = error; }
    static CallSiteCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first stored cell win; a thread that loses the race gets the
      // winner from cells.get.
      cells.compareAndSet( cell, null, new CallSiteCell(value, error) );
      return cells.get(cell);
    }
    Object get() {
      if (this.error != null) { throw this.error; }
      return this.value;
    }
    
    
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        final CallSite CallSite_result = (CallSite) result;
        // args[2] is the requested MethodType, and the site's target must match it exactly.
        if (!CallSite_result.getTarget().type().equals(args[2]) ) {
          throw new WrongMethodTypeException();
        } 
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters, the first a Lookup.
        if ( bootstrap.type().parameterCount() < 2 
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
        ) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the Class in args[2] casts the bootstrap result to that type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    
    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause is returned as is; otherwise the exception type picks the error,
      // IncompatibleClassChangeError by default.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(ex.getMessage());
      }
      err.initCause(ex.getCause() == null ? (Throwable)ex : ex.getCause());
      return err;
    }
    static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
      throw (T) thr;
    }
  }
}
