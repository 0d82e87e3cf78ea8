/*
 * A BaseValue that wraps one immutable long, writes it to a data stream as 8 bytes and reads it
 * back. Its text members (label, description, title, read-error prefix) are produced lazily: each
 * private helper links a CallSite through bootstrap into a(int, long), caches that linkage in a
 * shared AtomicReferenceArray slot, and a() decrypts a Base64 entry of encodedStrings with a key
 * built from a long, then caches the plaintext. Boolean answers take bit 0 of static ints, chosen
 * by whether value is zero or by equality. The static initializer must finish before any of this
 * works: it sets the constants, sizes both arrays, then fills encodedStrings.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderA5;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncodedLong extends BaseValue {

  /**
   * The only instance state; equals, hashCode, getKey, the flags and the stream format all derive
   * from it.
   */
  public final long value;

  public String getLabel() {
    // The key passed on is labelKey XOR labelKeyMask, both set in the static block; the call is
    // linked through slot 0.
    return decryptLabel(labelId, labelKey ^ labelKeyMask);
  }

  @Override
  public long getKey() {
    return this.getValue();
  }

  @Override
  public boolean isEnabled() {
    // A nonzero value picks enabledTrue and zero picks enabledFalse; only bit 0 counts, so an int
    // of 3 gives true and 2 gives false.
    return getValue() != 0 ? ((enabledTrue & 1) != 0) : ((enabledFalse & 1) != 0);
  }

  @Override
  public String getDescription() {
    return decryptDescription(descriptionId, descriptionKey ^ descriptionKeyMask);
  }

  @Override
  public boolean equals(Object o) {
    // Equal when it is the same object or any EncodedLong with the same value; that outcome
    // selects equalTrue or equalFalse, and only the selected int's low bit is returned.
    return (this == o || o instanceof EncodedLong && ((EncodedLong) o).value == this.value)
        ? ((equalTrue & 1) != 0)
        : ((equalFalse & 1) != 0);
  }

  // Bootstrap for the string call sites: links them to a(int, long) below.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Resolves a static method of this class from a descriptor, adapts it with asType to the
      // type the caller asked for and wraps it in a MutableCallSite; any lookup or adaptation
      // failure becomes a RuntimeException whose message includes the site name and type.
      return new MutableCallSite(lookup.findStatic(EncodedLong.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 71, 66),
              EncodedLong.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderB5.decode("", (byte) 71, 67) + name
          + StringDecoderC4.decode("", (byte) 71, 70) + type.toString(), e);
    }
  }

  public long getValue() {
    return this.value;
  }

  @Override
  public long getValueFor(long playerKey) {
    return this.getValue();
  }

  @Override
  public int getPacketId() {
    // packetId is static, so all instances report the same id.
    return packetId;
  }

  @Override
  public boolean resolveFlag(boolean pin) {
    // pin is ignored; as in isEnabled, zero versus nonzero value picks flagFalse or flagTrue and
    // bit 0 decides.
    return getValue() != 0 ? ((flagTrue & 1) != 0) : ((flagFalse & 1) != 0);
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits, so 0x100000005L and 5L both hash to 5 yet stay unequal; equal values
    // still hash alike.
    return (int) this.value;
  }

  public EncodedLong(long value) {
    this.value = value;
  }

  @Override
  public void writeTo4(DataOutputStream stream) throws IOException {
    // Writes 8 big-endian bytes, the exact layout readFrom reads back.
    stream.writeLong(this.getValue());
  }

  @Override
  public String getTitle() {
    // Appends the value in decimal, so a value of 42 ends the title with "42"; the id is titleId
    // masked with titleMask.
    return decryptTitle(titleId & titleMask, titleKey) + this.getValue();
  }

  /**
   * Instead of throwing, a failed read returns a CaptchaText holding the error prefix plus the
   * exception message, so callers get a different BaseValue type; a null message is appended as
   * "null".
   */
  public static BaseValue readFrom(DataInputStream stream) {
    try {
      return new EncodedLong(stream.readLong());
    } catch (IOException e) {
      return new CaptchaText(
          decryptErrorPrefix(errorId & errorMask, errorKey) + e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String decryptLabel(int id, long key) {
    // Slot 0 holds either the linked site or the LinkageError from linking; the first call links,
    // later calls reuse it, and a stored error is thrown again on every call with no retry.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      // invokeExact needs the target to be exactly (int, long)String, which site() checked;
      // exceptions thrown by a(), including checked cipher ones, leave unchanged through pass.
      return (String) site.getTarget().invokeExact(id, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle shared by all four string helpers; reflective lookup
   * failures are turned into a LinkageError by failure and cached like any other.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncodedLong.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Matches bootstrap's own signature: (Lookup, String, MethodType) returning Object.
    Class[] parms = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parms);
  }

  private static MethodType stringSiteType() {
    // The call type every string helper invokes: an int id and a long key returning the text.
    Class[] parms = { int.class, long.class };
    return MethodType.methodType(String.class, parms);
  }

  private static String decryptDescription(int id, long key) {
    // Same linking pattern as decryptLabel, using slot 2.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      return (String) site.getTarget().invokeExact(id, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptTitle(int id, long key) {
    // Same pattern, slot 3.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      return (String) site.getTarget().invokeExact(id, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptErrorPrefix(int id, long key) {
    // Same pattern, slot 4.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      return (String) site.getTarget().invokeExact(id, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static final class CallSiteLinkage {
    /**
     * Slots: 0 label, 1 bootstrap handle, 2 description, 3 title, 4 error prefix; null means not
     * yet linked.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

    /**
     * Exactly one of value and error is meaningful: a non-null error marks a failed linkage.
     */
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      CallSiteLinkage linkage = new CallSiteLinkage(value, error);
      // compareAndSet stores only into an empty slot, so when threads race each returns the
      // winner's linkage and the loser's is dropped.
      cells.compareAndSet(index, null, linkage);
      return cells.get(index);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args are (lookup, name, type) and args[2] is the required type; the result must be a
        // CallSite whose target has exactly that type. Errors pass through, other throwables are
        // wrapped in BootstrapMethodError.
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap taking at least two parameters with a Lookup first; the bootstrap's
        // result is passed through an identity handle for the class in args[2], which converts it
        // to that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle identity = MethodHandles.identity((Class) args[2]);
        return identity.invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException error) {
      // A cause that is already a LinkageError is returned as is; otherwise the exception maps to
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, else
      // IncompatibleClassChangeError.
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(error.getMessage());
      }
      // The cause is the original's cause, or the original itself when it has none.
      linkageError.initCause((Throwable) (error.getCause() == null ? error : error.getCause()));
      return linkageError;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  /**
   * Base64 ciphertexts indexed by string id; a() reads from here.
   */
  private static String[] encodedStrings;
  private static long stringKeySeed;
  private static int labelId;
  private static long labelKey;
  private static long labelKeyMask;
  private static int descriptionId;
  private static long descriptionKey;
  private static long descriptionKeyMask;
  private static int titleId;
  private static int titleMask;
  private static long titleKey;
  private static int errorId;
  private static int errorMask;
  private static long errorKey;
  private static int packetId;
  private static int enabledTrue;
  private static int enabledFalse;
  private static int flagTrue;
  private static int flagFalse;
  private static int equalTrue;
  private static int equalFalse;
  private static int decodedCacheSize;
  private static int encodedStringsSize;
  /**
   * Plaintexts by id; a null entry means not yet decrypted.
   */
  private static String[] decodedCache;

  private static void initStrings() {
    try {
      stringKeySeed = 4022602837362421537L;
      // The seed is XORed with the same constant a() applies to its key argument.
      long longKey = stringKeySeed ^ 0x8F8A7822E5CCF74FL;
      Cipher cipher = Cipher.getInstance("");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (longKey >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        // Shifting left by 8 times byteIndex and then unsigned right by 56 isolates one byte, most
        // significant first: for 0x0102030405060708L, byteIndex 1 yields 0x02.
        keyBytes[byteIndex] = (byte) (longKey << byteIndex * 8 >>> 56);
      }
      // The IV is eight zero bytes.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int flowIndex = 0;
      int flowLimit = 1;
      // With flowLimit 1 the body runs once, for flowIndex 0, so the case 0 assignments fill slots
      // 0 to 3.
      while (flowIndex < flowLimit) {
        switch (flowIndex) {
          case 0:
            encodedStrings[0] =
                StringDecoderE.decode("", (byte) 92, 66);
            encodedStrings[1] =
                StringDecoderA5.decode("", (byte) 92, 68);
            encodedStrings[2] =
                StringDecoderD3.decode("", (byte) 92, 66);
            encodedStrings[3] =
                StringDecoderE2.decode("", (byte) 92, 68);
            break;
          case 1:
            encodedStrings[0] =
                StringDecoderA2.decode("", (byte) 92, 65);
            encodedStrings[1] =
                StringDecoder2.decode("", (byte) 92, 68);
            encodedStrings[2] =
                StringDecoderH2.decode("", (byte) 92, 69);
            encodedStrings[3] =
                StringDecoderG.decode("", (byte) 92, 69);
            break;
          case 2:
            encodedStrings[0] =
                StringDecoderH2.decodeAlternate("", (byte) 92, 70);
            break;
          case 4:
            encodedStrings[0] =
                StringDecoderC3.decode("", (byte) 92, 67);
            break;
        }
        flowIndex += 1;
      }
    } catch (Throwable thrown) {
      // Any failure escapes the static initializer; a throwable that is not an Error surfaces as
      // ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  // Decrypts and caches the string at the given index; linked by name from bootstrap.
  private static String a(int index, long longKey)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // Both XORs strip the constants callers mix into the key; XOR is self-inverse, so their order
    // does not matter.
    longKey ^= 84L;
    longKey ^= 0x8F8A7822E5CCF74FL;
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance("");
        factory = SecretKeyFactory.getInstance("");
      } catch (Exception cause) {
        // A missing cipher or key factory becomes a RuntimeException here.
        throw new RuntimeException(StringDecoderC.decode("", (byte) 103, 69));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (longKey >>> 56);
      int byteIndex = 1;
      while (byteIndex < 8) {
        keyBytes[byteIndex] = (byte) (longKey << byteIndex * 8 >>> 56);
        byteIndex += 1;
      }
      // Only the caught getInstance failures are wrapped; a bad key or padding throws its checked
      // exception and leaves the cache entry null, so the next call tries again.
      SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      decodedCache[index] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedCache[index];
  }

  static {
    // Constants are assigned first, then both arrays are sized, and initStrings runs last because
    // it writes into encodedStrings, which must already exist.
    errorId = Integer.reverse(0);
    errorMask = Integer.reverse(-1);
    errorKey = Long.reverse(-5839780497640338452L);
    titleId = Integer.rotateRight(4096, 76);
    titleMask = Integer.reverse(-1);
    titleKey = Long.reverse(-5839780497640338452L);
    labelId = Integer.reverse(1073741824);
    labelKey = Long.reverse(-8866199447233311764L);
    labelKeyMask = Long.reverse(3026418949592973312L);
    descriptionId = Integer.rotateRight(1536, 233);
    descriptionKey = Long.reverse(-8866199447233311764L);
    descriptionKeyMask = Long.reverse(3026418949592973312L);
    packetId = Integer.rotateRight(128, 229);
    enabledTrue = Integer.reverse(Integer.MIN_VALUE);
    enabledFalse = Integer.reverse(0);
    flagTrue = Integer.rotateRight(8, 163);
    flagFalse = Integer.reverse(0);
    equalTrue = Integer.reverse(Integer.MIN_VALUE);
    equalFalse = Integer.rotateRight(0, 230) & -1;
    decodedCacheSize = Integer.rotateRight(8388608, 245) & -1;
    encodedStringsSize = Integer.rotateRight(4194304, 180) & -1;
    decodedCache = new String[decodedCacheSize];
    encodedStrings = new String[encodedStringsSize];

    initStrings();
  }
}
