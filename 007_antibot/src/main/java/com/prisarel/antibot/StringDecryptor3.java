/*
 * Holds one Base64 text that is DES-decrypted on first use and cached, and uses the result as a
 * resource name. readKind XORs two key fields into a seed and passes it with index 0 to
 * decryptSite. decryptSite links a MutableCallSite once, through the handle from bootstrapHandle,
 * and invokes its target with (index, seed). Linkage keeps the linked call site, the handle, or
 * the error raised while linking each of them. The static block must create both arrays before
 * initEncryptedStrings fills slot 0.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor3 {

	  private static int resourceStringIndex = 0;
	  /**
	   * XORed together in readKind to form the seed handed to decryptSite.
	   */
	  private static long resourceKey = Long.reverse(-4681211366755524158L), resourceKeyMask;
	  private static long stringKeySeed;
	  /**
	   * Parallel one-slot arrays: encryptedStrings holds Base64 text, and decryptedStrings caches
	   * a's result at the same index, with null meaning not yet decrypted.
	   */
	  private static String[] decryptedStrings, encryptedStrings;
	  static {
	    resourceKeyMask = Long.reverse(1441151880758558720L);
	    decryptedStrings = new String[1];
	    encryptedStrings = new String[1];
	    initEncryptedStrings();
	  }
	  // Reads the first line of a resource from the parent class loader and parses it.
	  @Nullable
	  public static EnumKind readKind() {
	    try {
	      InputStream inputStream = StringDecryptor3.class.getClassLoader().getParent().getResourceAsStream(decryptSite(resourceStringIndex, resourceKey ^ resourceKeyMask));
	      if (inputStream == null) {
	        return null;
	      }
	      EnumKind kind;
	      // The reader is closed before the stream it wraps; on any failure each is closed and the
	      // same throwable rethrown.
	      try {
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	        try {
	          kind = EnumKind.parse(bufferedReader.readLine());
	        } catch (Throwable throwable) {
	          bufferedReader.close();
	          throw throwable;
	        }
	        bufferedReader.close();
	      } catch (Throwable throwable) {
	        inputStream.close();
	        throw throwable;
	      }
	      inputStream.close();
	      return kind;
	    } catch (IOException exception) {
	      // Wrapped unchecked so callers of readKind need no throws clause.
	      throw new RuntimeException(exception);
	    }
	  }
	  // Bootstrap for the decryption call site.
	  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
	    try {
	      // Looks up a static method of this class by the name in the byte array, with the type
	      // parsed from the decoded descriptor, adapts it to the requested methodType and wraps it
	      // in a MutableCallSite.
	      return new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCodec.decode("", (byte) 7, 66), StringDecryptor3.class.getClassLoader())).asType(methodType));
	    } catch (Exception exception) {
	      // The failure message carries the requested name and type so a link failure can be
	      // traced.
	      throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 7, 68) + name + LinkDetailDecoder.decode("", (byte) 7, 65) + methodType.toString(), exception);
	    }
	  }
	  private static void initEncryptedStrings() {
	    try {
	      stringKeySeed = 4865049120076665085L;
	      long key = stringKeySeed ^ 0xd8ab3501ac496e0bL;
	      Cipher cipher = Cipher.getInstance("");
	      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("");
	      byte[] encodedKey = new byte[8];
	      // Splits the key into big-endian bytes: shifting left by i*8 and then unsigned right by
	      // 56 isolates byte i, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
	      encodedKey[0] = (byte) (key >>> 56);
	      for (int i = 1; i < encodedKey.length; i++)
	        encodedKey[i] = (byte) (key << i * 8 >>> 56);
	      DESKeySpec desKeySpec = new DESKeySpec(encodedKey);
	      SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
	      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
	      // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
	      cipher.init(2, secretKey, ivSpec);
	      int count = 1;
	      // With count 1 the loop runs once and takes case 0.
	      for (int index = 0; index < count; index++) {
	        switch (index) {
	          case 0:
	            encryptedStrings[0] = TableEntryDecoder.decode("", (byte) 23, 68);
	            break;
	          case 1:
	            encryptedStrings[0] = TableFallbackDecoder.decode("", (byte) 23, 66);
	            break;
	          case 2:
	            encryptedStrings[0] = StringCodec.decodeAlternate("", (byte) 23, 67);
	            break;
	          case 4:
	            encryptedStrings[0] = TableAlternateDecoder.decode("", (byte) 23, 66);
	            break;
	          default:
	            break;
	        }
	      }
	    } catch (Throwable throwable) {
	      // rethrow passes any throwable, checked ones included, out unchanged.
	      throw rethrow(throwable);
	    }
	  }
	  // Decrypts and caches the string at the given index (DES, zero IV).
	  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
	    // The key mixes the caller's seed with two constants, so a different seed yields a
	    // different DES key.
	    long key = seed ^ 40L ^ 0xd8ab3501ac496e0bL;
	    // Decryption happens only while the slot is null; later calls return the cached string.
	    if (decryptedStrings[index] == null) {
	      Cipher cipher;
	      SecretKeyFactory secretKeyFactory;
	      try {
	        cipher = Cipher.getInstance("");
	        secretKeyFactory = SecretKeyFactory.getInstance("");
	      } catch (Exception exception) {
	        throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 109, 66));
	      }
	      byte[] encodedKey = new byte[8];
	      encodedKey[0] = (byte) (key >>> 56);
	      for (int idx = 1; idx < encodedKey.length; idx++)
	        encodedKey[idx] = (byte) (key << idx * 8 >>> 56);
	      DESKeySpec desKeySpec = new DESKeySpec(encodedKey);
	      SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
	      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
	      cipher.init(2, secretKey, ivSpec);
	      // Base64-decodes the stored text, decrypts it, and reads the bytes as UTF-8.
	      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
	    }
	    return decryptedStrings[index];
	  }
	  // Throws any throwable without declaring it.
	  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
	    // The cast is erased, so the throwable leaves as is, and the RuntimeException return type
	    // lets callers write throw rethrow(...).
	    throw (T) throwable;
	  }
	  // Resolves the decrypted string through a lazily linked call site.
	  private static String decryptSite(int index, long key) {
	    // Cell 0 caches the call site; a LinkageError is cached too, so later calls rethrow the
	    // same error instead of relinking.
	    Linkage linked = Linkage.cells.get(0);
	    if (linked == null) {
	      try {
	        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	      } catch (LinkageError error) {
	        linked = Linkage.keep(0, null, error);
	      }
	    }
	    try {
	      // invokeExact needs the exact (int, long) to String type that siteType describes, which
	      // is why the result is cast to String.
	      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	    } catch (Throwable thrown) {
	      throw Linkage.pass(thrown);
	    }
	  }
	  private static MethodHandle bootstrapHandle() {
	    // Cell 1 caches the handle to the bootstrap method.
	    Linkage linked = Linkage.cells.get(1);
	    if (linked == null) {
	      try {
	        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor3.class, "", bootstrapType()), null);
	      } catch (ReflectiveOperationException error) {
	        // Reflection failures are turned into the matching LinkageError so they can be cached
	        // like other link errors.
	        linked = Linkage.keep(1, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        linked = Linkage.keep(1, null, error);
	      }
	    }
	    return (MethodHandle) linked.get();
	  }
	  private static MethodType bootstrapType() {
	    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
	    return MethodType.methodType(Object.class, parameters);
	  }
	  private static MethodType siteType() {
	    Class<?>[] parameters = {int.class, long.class};
	    return MethodType.methodType(String.class, parameters);
	  }
	  // Caches linked handles and call sites, or the error raised while linking them.
	  private static final class Linkage {
	    /**
	     * Only two cells exist: 0 for the call site and 1 for the bootstrap handle.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
	    final Object value;
	    final LinkageError error;

	    Linkage(Object value, LinkageError error) {
	      this.value = value;
	      this.error = error;
	    }

	    static Linkage keep(int cell, Object value, LinkageError error) {
	      // compareAndSet keeps whichever entry was stored first, so a thread that loses the race
	      // returns the winner's entry.
	      cells.compareAndSet(cell, null, new Linkage(value, error));
	      return cells.get(cell);
	    }

	    Object get() {
	      if (error != null) {
	        // A cached failure is thrown again on every access.
	        throw error;
	      }
	      return value;
	    }

	    static Object site(MethodHandle bootstrap, Object... arguments) {
	      try {
	        Object made = bootstrap.invokeWithArguments(arguments);
	        if (!(made instanceof CallSite)) {
	          throw new ClassCastException();
	        }
	        // arguments[2] is the expected MethodType; a call site whose target type differs is
	        // rejected.
	        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
	          throw new WrongMethodTypeException();
	        }
	        return made;
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable thrown) {
	        throw new BootstrapMethodError(thrown);
	      }
	    }

	    static Object constant(MethodHandle bootstrap, Object... arguments) {
	      try {
	        // Requires a bootstrap method with at least two parameters whose first is Lookup.
	        if (bootstrap.type().parameterCount() < 2
	            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
	          throw new BootstrapMethodError();
	        }
	        // Passing the result through identity for the class in arguments[2] converts it to
	        // that type, failing on a mismatch.
	        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable thrown) {
	        throw new BootstrapMethodError(thrown);
	      }
	    }

	    static LinkageError failure(ReflectiveOperationException thrown) {
	      // A LinkageError cause is returned directly; otherwise the exception type picks the
	      // error subtype, defaulting to IncompatibleClassChangeError.
	      if (thrown.getCause() instanceof LinkageError) {
	        return (LinkageError) thrown.getCause();
	      }
	      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
	      if (thrown instanceof IllegalAccessException) {
	        error = new IllegalAccessError(thrown.getMessage());
	      }
	      if (thrown instanceof NoSuchMethodException) {
	        error = new NoSuchMethodError(thrown.getMessage());
	      }
	      if (thrown instanceof NoSuchFieldException) {
	        error = new NoSuchFieldError(thrown.getMessage());
	      }
	      // The cause is the original cause when present, else the exception itself.
	      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	      return error;
	    }

	    /**
	     * Same erased-cast technique as rethrow.
	     */
	    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	      throw (T) thrown;
	    }
	  }
}
