/*
 * Implements the plugin's API object, but each of its three handler methods throws
 * UnsupportedOperationException with a message produced by decrypting a table entry. The static
 * initializer fills the encoded table. Method a decrypts one entry with DES under a key built from
 * its seed and caches the text. The handler methods reach a through call sites that the
 * linkDecrypt methods build on first use via bootstrap. Each call site, or its linkage failure, is
 * cached in a CallSiteLinker cell, so linking happens at most once per cell.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AntiBotApiImpl implements nAntiBotAPI {

 private static long keyC;
 private static final int siteIndexA = Integer.reverse(0);
 private static final long keyD = Long.reverse(4257645005664509655L);
 private static final int siteIndexB = Integer.reverse(-1);
 /**
  * Int shift distances are taken modulo 32: 4096 >>> 204 shifts by 12 to give 1, and 4096 << -204
  * shifts by 20 and overflows to 0, so siteIndexE is 1. siteIndexA is 0, siteIndexB is -1 and
  * siteIndexC is 2.
  */
 private static final int siteIndexE = (4096 >>> 204 | 4096 << -204) & ~0;
 private static final long keyF = Long.reverse(4545875381816221399L);
 private static final long keyG = Long.reverse(288230376151711744L);
 private static final int siteIndexC = Integer.reverse(1073741824);
 private static final long keyI = Long.reverse(4545875381816221399L);
 private static final long keyJ = Long.reverse(288230376151711744L) ^ 0x0L;
 /**
  * Both table sizes work out to 3. 402653184 is 3 shifted left by 27, so >>> 91 leaves 3 and <<
  * -91 overflows to 0, while reversing -1073741824 moves its two top bits to the bottom. This
  * matches indices 0 to 2 written by the initializer.
  */
 private static final int stringTableSize = 402653184 >>> 91 | 402653184 << -91;
 private static final int stringTableCount = Integer.reverse(-1073741824);
 private final AntiBotPlugin antiBotPlugin;
 /**
  * Parallel to encodedStrings by index; a null slot means that entry has not been decrypted yet.
  */
 private static String[] decodedStrings = new String[stringTableSize];
 private static String[] encodedStrings = new String[stringTableCount];

 // Named "a" because the bootstrap method looks it up by that name
 private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is XORed with the same constant that the static initializer applies to keyC, plus
    // 0x20.
    long keyMaterial = seed ^ 0x20L ^ 0x41d456ac30d9c54aL;
    int stringIndex = index;

   // Decryption runs only on the first request for an index; later calls return the cached text.
   if(decodedStrings[stringIndex] == null){
     {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      long keyLong;

      try {
      cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      } catch (Exception e) {
       // The original exception is not attached; only a decoded message is thrown.
       throw new RuntimeException(StringDecoderE.decodeText("", (byte) 33, 67));
      }

      // The key bytes are the long in big-endian order. Shifting left by 8*i and then unsigned
      // right by 56 isolates byte i, so 0x0102030405060708 yields the bytes 1 to 8.
      byte[] keyBytes = new byte[8];
      keyLong = keyMaterial;
      keyBytes[0] = (byte)(keyLong >>> 56);

      for(int i = 1; i < 8; ++i) {
       keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
      }

      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey key = keyFactory.generateSecret(keySpec);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, key, new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as UTF-8.
      decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8);
     }
   }
   return decodedStrings[stringIndex];
 }

 // Fills the table of encoded strings
 static {
  // Any Throwable escapes unchanged through rethrow, so checked crypto exceptions leave the
  // initializer without a throws clause; the JVM wraps non-Error throwables as
  // ExceptionInInitializerError.
  try {
   keyC = -1478699684069611268L;
   long keyValue = keyC ^ 0x41d456ac30d9c54aL;
   Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

   byte[] keyBytes = new byte[8];
   long keyLong = keyValue;
   keyBytes[0] = (byte)(keyLong >>> 56);

   for(int i = 1; i < 8; ++i) {
    keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
   }

   DESKeySpec keySpec = new DESKeySpec(keyBytes);
   SecretKey key = keyFactory.generateSecret(keySpec);
   cipher.init(2, key, new IvParameterSpec(new byte[8]));

   for(int i = 0; i < 1; ++i) {
    switch(i) {
     case 0:
      // Each slot index here is the index that callers later pass to a for the same message.
      encodedStrings[0] = StringDecoderC3.decode("", (byte) 125, 65);
      encodedStrings[1] = ChannelStringsC.decodeText("", (byte) 125, 67);
      encodedStrings[2] = StringDecoderC3.decodeEntry("", (byte) 125, 69);
     break;
     case 1:
      encodedStrings[0] = StringDecoderI2.decodeValue("", (byte) 125, 68);
      encodedStrings[1] = StringDecoderC3.decodeMessage("", (byte) 125, 66);
      encodedStrings[2] = AddressFilter.decodeFragment("", (byte) 125, 70);
     break;
     case 2:
      encodedStrings[0] = StringDecoder7.decodeEntry("", (byte) 125, 69);
     break;
     case 4:
      encodedStrings[0] = ConfigTextLookup.decodeFragment("", (byte) 125, 70);
     break;
    }
   }
  } catch (Throwable undeclared) {
   throw rethrow(undeclared);
  }
 }

 @Override
 public <T extends Event> void addHandler(Class<T> eventClass, EventHandler<T> eventHandler) {
  // 0 & -1 is 0, so this decrypts entry 0, linked through cell 0.
  throw new UnsupportedOperationException(linkDecrypt(siteIndexA & siteIndexB, keyD));
 }

 /**
  * Wraps a in a MutableCallSite adapted to the requested type with asType. On failure, the message
  * carries the requested name and type.
  */
 private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
  try {
   return new MutableCallSite(lookup.findStatic(AntiBotApiImpl.class,  new String(new byte[] {
           97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder22.decodeValue("", (byte) 117, 68), AntiBotApiImpl.class.getClassLoader())).asType(type));
  } catch (Exception e) {
   throw new RuntimeException(StringDecoderC.decodeMessage("", (byte) 117, 66) + name + StringDecoderG.decodeEntry("", (byte) 117, 69) + type.toString(), e);
  }
 }

 @Override
 public <T extends Event> void removeHandler(Class<T> eventClass, EventHandler<T> eventHandler) {
  // Decrypts entry 1, using the XOR of two keys as the seed, through cell 2.
  throw new UnsupportedOperationException(linkDecryptB(siteIndexE, keyF ^ keyG));
 }

 @Override
 public <T extends Event> void addGlobalHandler(EventHandler<T> eventHandler) {
  // Decrypts entry 2 through cell 3.
  throw new UnsupportedOperationException(linkDecryptC(siteIndexC, keyI ^ keyJ));
 }

 /**
  * Erasure makes the cast unchecked, so any Throwable, checked or not, is thrown as-is. The
  * RuntimeException return type only lets callers write throw rethrow(...).
  */
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  throw (T) thrown;
 }

 // Links the call site on first use, then decodes the message through it
 private static String linkDecrypt(int index, long seed) {
  // The first call builds the call site through linkHandle and site and stores it in cell 0. A
  // LinkageError is stored instead, so every later call rethrows the same error.
  CallSiteLinker linker = CallSiteLinker.cells.get(0);
  if (linker == null) {
   try {
    linker = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
   } catch (LinkageError error) {
    linker = CallSiteLinker.keep(0, null, error);
   }
  }
  try {
   // invokeExact requires exactly (int, long)String. site has already checked that the target has
   // decryptType.
   return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, seed);
  } catch (Throwable thrown) {
   throw CallSiteLinker.pass(thrown);
  }
 }

 /**
  * Resolves the bootstrap handle once into cell 1 and shares it with all three linkDecrypt
  * methods.
  */
 private static MethodHandle linkHandle() {
  CallSiteLinker linker = CallSiteLinker.cells.get(1);
  if (linker == null) {
   try {
    linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotApiImpl.class, "", linkBootstrapType()), null);
   } catch (ReflectiveOperationException error) {
    // Reflective failures are converted to the matching LinkageError so they can be cached like
    // linkage errors.
    linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
   } catch (LinkageError error) {
    linker = CallSiteLinker.keep(1, null, error);
   }
  }
  return (MethodHandle) linker.get();
 }

 private static MethodType linkBootstrapType() {
  return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
 }

 private static MethodType decryptType() {
  return MethodType.methodType(String.class, int.class, long.class);
 }

 private static String linkDecryptB(int index, long seed) {
  CallSiteLinker linker = CallSiteLinker.cells.get(2);
  if (linker == null) {
   try {
    linker = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
   } catch (LinkageError error) {
    linker = CallSiteLinker.keep(2, null, error);
   }
  }
  try {
   return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, seed);
  } catch (Throwable thrown) {
   throw CallSiteLinker.pass(thrown);
  }
 }

 private static String linkDecryptC(int index, long seed) {
  CallSiteLinker linker = CallSiteLinker.cells.get(3);
  if (linker == null) {
   try {
    linker = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
   } catch (LinkageError error) {
    linker = CallSiteLinker.keep(3, null, error);
   }
  }
  try {
   return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, seed);
  } catch (Throwable thrown) {
   throw CallSiteLinker.pass(thrown);
  }
 }

 /**
  * Holds either a resolved value or the LinkageError from resolving it; cells 0 to 3 each hold at
  * most one.
  */
 private static final class CallSiteLinker {
  static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
  final Object value;
  final LinkageError error;

  CallSiteLinker(final Object value, final LinkageError error) {
   this.value = value;
   this.error = error;
  }

  static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
   // If threads race, only the first stored holder survives and every caller gets that one.
   cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
   return cells.get(cell);
  }

  /**
   * A cached failure is thrown again on every access instead of retrying resolution.
   */
  Object get() {
   if (this.error != null) {
    throw this.error;
   }
   return this.value;
  }

  /**
   * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose target
   * has exactly that type, or a ClassCastException or WrongMethodTypeException results. Errors
   * pass through and other throwables become BootstrapMethodError.
   */
  static Object site(final MethodHandle bootstrap, final Object... arguments) {
   try {
    final Object made = bootstrap.invokeWithArguments(arguments);
    if (!(made instanceof CallSite)) {
     throw new ClassCastException();
    }
    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
     throw new WrongMethodTypeException();
    }
    return made;
   } catch (final Error thrown) {
    throw thrown;
   } catch (final Throwable thrown) {
    throw new BootstrapMethodError(thrown);
   }
  }
  static Object constant(final MethodHandle bootstrap, final Object... arguments) {
   try {
    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
     throw new BootstrapMethodError();
    }
    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
   } catch (final Error thrown) {
    throw thrown;
   } catch (final Throwable thrown) {
    throw new BootstrapMethodError(thrown);
   }
  }
  /**
   * A LinkageError cause is returned directly. Otherwise the exception type picks
   * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError.
   */
  static LinkageError failure(final ReflectiveOperationException thrown) {
   if (thrown.getCause() instanceof LinkageError) {
    return (LinkageError) thrown.getCause();
   }
   LinkageError connector = new IncompatibleClassChangeError(thrown.getMessage());
   if (thrown instanceof IllegalAccessException) connector = new IllegalAccessError(thrown.getMessage());
   if (thrown instanceof NoSuchMethodException) connector = new NoSuchMethodError(thrown.getMessage());
   if (thrown instanceof NoSuchFieldException) connector = new NoSuchFieldError(thrown.getMessage());
   // Chains the underlying cause when there is one, otherwise the reflective exception itself.
   connector.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
   return connector;
  }
  /**
   * Same unchecked rethrow as rethrow, used by the linking code.
   */
  static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
   throw (T) thrown;
  }
}

}
