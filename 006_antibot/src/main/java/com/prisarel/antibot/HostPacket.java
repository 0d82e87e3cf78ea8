/*
 * Holds a host name that is read from and written to a Netty buffer as a single string, and
 * resolves it to an InetAddress on request. Error and toString text is stored as Base64 ciphertext
 * and decrypted lazily by a(int, long), using a DES key built from a long that each caller passes
 * in. Callers reach a(...) through the stringSite methods, which link a MutableCallSite via
 * bootstrap once and keep it in CallSiteLinkage.cells. The static initializer must finish first,
 * because it sizes both caches and fills stringCache before any text can be decrypted.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

/**
 * An IpAddress given by name rather than by raw bytes; host stays null until readFrom succeeds.
 */
public class HostPacket implements IpAddress {
  private static String[] stringCache;
  private static long errorKeyA;
  private static int stringCacheSize;
  private static long seedB;
  private static int siteKeyInt;
  private static long xorMaskB;
  private static int siteIntB;
  private static int decryptedCacheSize;
  /**
   * Both operands shift zero, so this evaluates to 0, the index of the first cached string.
   */
  private static int fallbackIndex = 0 >>> 243 | 0 << ~243 + 1;
  private static long keySeed;
  private static int minIntKey;
  private static long errorSeedD;
  private static String[] decryptedCache;
  private static long seedD;
  private String host;
  private static long xorMaskA;

  static {
    errorKeyA = Long.reverse(2842843711454660189L);
    minIntKey = Integer.reverse(Integer.MIN_VALUE);
    errorSeedD = Long.reverse(2842843711454660189L);
    siteKeyInt = Integer.reverse(1073741824);
    xorMaskA = Long.reverse(6157493037199345245L);
    xorMaskB = Long.reverse(8214565720323784704L);
    siteIntB = Integer.reverse(-1073741824);
    seedB = Long.reverse(6157493037199345245L);
    seedD = Long.reverse(8214565720323784704L);
    decryptedCacheSize = Integer.reverse(536870912);
    // Java masks int shift counts to five bits: 34 becomes 2, giving 16 >>> 2 = 4, and -34 becomes
    // 30, giving 16 << 30, which overflows to 0, so the size is 4 | 0 = 4.
    stringCacheSize = 16 >>> 34 | 16 << ~34 + 1;
    // Integer.reverse(536870912) moves bit 29 to bit 2, so this array also has 4 slots, one per
    // entry of stringCache.
    decryptedCache = new String[decryptedCacheSize];
    stringCache = new String[stringCacheSize];
    // Must run after both arrays are allocated, since it writes into stringCache.
    initStringCache();
  }

  // Decrypts the encoded string at the given index and caches the result.
  private static String a(int paramInt, long paramLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The two XORs turn the caller's long into the 64-bit key material; a wrong long yields a
    // different key and doFinal then fails or returns unreadable text.
    paramLong ^= 0x4EL;
    paramLong ^= 0x6564162953684515L;
    // The decrypted text is cached per index, so each slot is decrypted at most once, unless two
    // threads race here, which only repeats the work.
    if (decryptedCache[paramInt] == null) {
      byte[] arrayOfByte1;
      Cipher cipher = null;
      SecretKeyFactory secretKeyFactory = null;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(EncodedStrings05.E("", (byte)95, 69));
      } 
      byte[] arrayOfByte = new byte[8];
      // The key bytes are the long in big-endian order: byte 0 is the top 8 bits, and byte b is
      // found by shifting the wanted byte to the top and then down by 56.
      arrayOfByte[0] = (byte)(int)(paramLong >>> 56L);
      byte b;
      for (b = 1; b < 8; b++)
        arrayOfByte[b] = (byte)(int)(paramLong << b * 8 >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      // stringCache must already hold Base64 text at this index, or decoding fails.
      arrayOfByte1 = Base64.getDecoder().decode(stringCache[paramInt]);
      decryptedCache[paramInt] = new String(cipher.doFinal(arrayOfByte1), StandardCharsets.UTF_8);
    } 
    return decryptedCache[paramInt];
  }

  // Loads the encoded string table.
  private static void initStringCache() {
    try {
      keySeed = -5016257211023503702L;
      // The key is derived with the same XOR constant that a(...) uses.
      long l = keySeed ^ 0x6564162953684515L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = (byte)(int)(l >>> 56L);
      for (byte by = 1; by < 8; by++)
        arrayOfByte[by] = (byte)(int)(l << by * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      byte b = 1;
      // With b fixed at 1 the loop makes one pass, and that pass fills slots 0 to 3 from the
      // helper classes.
      for (byte b1 = 0; b1 < b; b1++) {
        switch (b1) {
          case 4:
            stringCache[0] = DecoderThree.C("", (byte)24, 67);
            break;
          case 2:
            stringCache[0] = DecoderOne.D("", (byte)24, 68);
            break;
          case 0:
            stringCache[0] = EncodedStrings04.A("", (byte)24, 65);
            stringCache[1] = DescriptorDecoder.B("", (byte)24, 66);
            stringCache[2] = BootstrapMessageText.E("", (byte)24, 69);
            stringCache[3] = DecoderTwo.F("", (byte)24, 70);
            break;
          case 1:
            stringCache[0] = EncodedStrings01.A("", (byte)24, 65);
            stringCache[1] = DecoderTwo.E("", (byte)24, 69);
            stringCache[2] = EncodedStrings02.F("", (byte)24, 70);
            stringCache[3] = EncodedStrings03.A("", (byte)24, 65);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable thrown) {
      // Rethrows any failure unchanged without declaring it, so a failed load aborts class
      // initialization.
      throw sneakyThrow(thrown);
    }
  }

  // Links the string call sites to the decryptor a(int, long).
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Looks up the one-letter static method a, adapts it to the requested type and wraps it in a
      // MutableCallSite.
      return new MutableCallSite(lookup.findStatic(HostPacket.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorText.D("", (byte)126, 68),
              HostPacket.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkErrorText.F("", (byte)126, 70) + name + DecoderThree.B("", (byte)126, 66)
          + type.toString(), e);
    }
  }

  @Override
  public void readFrom(ByteBuf paramByteBuf, int paramInt) {
    // paramInt is not used; a null or empty string is rejected before host is set, so a failed
    // read leaves the previous value.
    String str = PacketCodec.readDefaultString(paramByteBuf);
    if (str == null)
      throw new IllegalArgumentException(stringSite2(fallbackIndex, errorKeyA)); 
    if (str.isEmpty())
      throw new IllegalArgumentException(stringSite3(minIntKey, errorSeedD)); 
    this.host = str;
  }

  @Override
  public void writeTo(ByteBuf paramByteBuf, int paramInt) {
    PacketCodec.writeDefaultString(paramByteBuf, this.host);
  }

  @Override
  public byte[] toBytes() {
    // A named host has no raw address bytes to return.
    throw new UnsupportedOperationException();
  }

  @Override
  public InetAddress toInetAddress() throws UnknownHostException {
    // May perform a DNS lookup and throws UnknownHostException if the name does not resolve.
    return InetAddress.getByName(this.host);
  }

  public String getHost() {
    return this.host;
  }

  /**
   * Package-private, so instances are created inside this package and filled through readFrom.
   */
  HostPacket() {
  }

  @Override
  public String toString() {
    // siteKeyInt reverses to 2 and siteIntB to 3; each key is the XOR of two fields, and the host
    // is placed between the two decrypted pieces.
    return stringSite0(siteKeyInt, (xorMaskA ^ xorMaskB)) + getHost() + stringSite1(siteIntB, (seedB ^ seedD));
  }

  /**
   * Generic erasure lets a checked Throwable escape undeclared; the RuntimeException return type
   * only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String stringSite0(int index, long key) {
    // Cell 0 belongs to this method; cell 1 holds the shared bootstrap handle, and cells 2 to 4
    // belong to stringSite1 to stringSite3.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        // A linkage failure is stored in the cell, so every later call rethrows the same error
        // instead of retrying.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which siteType supplies and site(...)
      // checks.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Passes through whatever the target throws, including the checked exceptions of a(...).
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(HostPacket.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError before they are
        // stored.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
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

  private static String stringSite1(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String stringSite2(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String stringSite3(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Keeps one linked value or one linkage error per slot; once a slot is set, it never changes.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);

    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer win, so racing threads all read back the same
      // stored entry.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // Rethrows the stored error, so a failed link fails the same way on every call.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bsm, Object... args) {
      try {
        // args holds the Lookup, the name and the MethodType, in the order the bootstrap signature
        // expects.
        Object callSite = bsm.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the expected call-site type, and a target of any other type is rejected
        // before it is stored.
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        // Checked failures from the bootstrap are wrapped, while Errors pass through unchanged.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException reflective) {
      // An existing LinkageError cause is returned as it is, instead of being wrapped a second
      // time.
      if (reflective.getCause() instanceof LinkageError) {
        return (LinkageError) reflective.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
      if (reflective instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflective.getMessage());
      }
      // Later checks overwrite the default, so the most specific subclass that matches is the one
      // returned.
      if (reflective instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflective.getMessage());
      }
      if (reflective instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflective.getMessage());
      }
      // The cause is the underlying exception when there is one, and otherwise the reflective
      // exception itself.
      error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as sneakyThrow, used for failures of the linked target.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
