/*
 * Holds an array of 32-bit ints as a tag value: readFrom parses a length-prefixed sequence of
 * big-endian ints from a DataInputStream, and writeTo writes the same layout, so the two
 * round-trip. The label, body text, tail text and read-error prefix come from four private
 * call-site helpers. Each helper links once through bootstrap to the caching method a and keeps
 * that link in its own slot of the shared Linkage table. The static initializer must finish before
 * any of these helpers run, because it sizes stringCache and encryptedStrings and fills the table
 * that a decrypts from.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderFive;
import com.prisarel.antibot.StringDecoderDelta;
import com.prisarel.antibot.StringDecoder10;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntDataBlock extends NbtTag {
  
  /**
   * Public and final only in its reference, so callers and every accessor below share and can
   * change this one array.
   */
  public final int[] values;
  
  public IntDataBlock(int[] values) {
    // Stores the caller's array reference directly, so later changes made through either side are
    // seen by both.
    this.values = values;
  }
  
  public static NbtTag readFrom(DataInputStream dis) {
    try {
      int length = dis.readInt();
      // Rejecting a negative length here stops the allocation below from ever getting a negative
      // size.
      if (length < 0) {
        throw new IOException("Negative array length: " + length);
      }
      // Memory is not trusted to the declared length: the buffer starts at no more than 1024 slots
      // and grows only as ints actually arrive, so a huge length followed by a short stream fails
      // on end of stream instead of allocating everything up front.
      int[] dst = new int[Math.min(length, 1024)];
      for (int i = startIndex; i < length; i++) {
        if (i >= dst.length) {
          // Doubles the buffer but never past the declared length, using long math so the doubling
          // cannot overflow int; for length 3000 the size goes 1024, then 2048 at i = 1024, then
          // 3000 at i = 2048.
          dst = Arrays.copyOf(dst, (int) Math.min((long) length, dst.length * 2L));
        }
        dst[i] = dis.readInt();
      }
      return new IntDataBlock(dst);
    } catch (IOException e) {
      // A read failure is returned as a text tag, a decrypted prefix followed by the exception
      // message, instead of being thrown, so callers must check the returned type rather than
      // catch IOException.
      return new NbtCaptchaText(decryptSite(errorSeed, errorMaskLong ^ keyMaskB) + e.getMessage());
    }
  }
  
  public int[] getValues() {
    return values;
  }
  
  @Override
  public int getTypeId() {
    return versionValue;
  }
  
  @Override
  public boolean isIndexValid(int index) {
    // Returns the low bit of withinBoundsFlag when index is at most values.length, otherwise the
    // low bit of falseFlag.
    return (values.length >= index) ? ((withinBoundsFlag & 0x1) != 0) : ((falseFlag & 0x1) != 0);
  }
  
  @Override
  public void writeTo(DataOutputStream dos) throws IOException {
    // Writes the count first and then each value, matching the order readFrom expects.
    dos.writeInt(values.length);
    for (int i = zeroIndex; i < values.length; i++) {
      dos.writeInt(values[i]);
    }
  }
  
  public String getLabel() {
    return labelSite(sizeLimit & allOnesMask, versionMaskLong);
  }
  
  @Override
  public String textBody() {
    return textSite(nameMaskInt, nameMaskLong ^ nameSeedLong);
  }
  
  @Override
  public String textTail() {
    // The decrypted tail text is followed by the element count, for example a three-element tag
    // ends in 3.
    return tailSite(infoMask, hashMaskHigh ^ infoMaskLong) + values.length;
  }
  
  @Override
  public int[] newIntBuffer() {
    // Hands out the internal array itself, not a copy, so writes by the caller change this tag and
    // its hash.
    return values;
  }
  
  @Override
  public int[] transform(int[] data) {
    // Ignores its argument and always returns this tag's own array.
    return values;
  }
  
  public static void skipData(DataInputStream dis) {
    try {
      // Skips readInt() times skipScale bytes; any IOException, including end of stream, is
      // swallowed, so the caller cannot tell whether the skip completed.
      dis.skipBytes(dis.readInt() * skipScale);
    } catch (IOException iOException) {}
  }
  
  @Override
  public int hashCode() {
    // Hashes the array contents, matching equals, which also compares contents.
    return Arrays.hashCode(values);
  }
  
  @Override
  public boolean equals(Object obj) {
    // The same instance, or another IntDataBlock with equal contents, yields the low bit of
    // equalsTrueFlag; anything else yields the low bit of equalsFalseFlag.
    return ((this != obj) && (!(obj instanceof IntDataBlock) || !Arrays.equals(((IntDataBlock)obj).values, this.values))) ? (
      (equalsFalseFlag & 0x1) != 0) : ((equalsTrueFlag & 0x1) != 0);
  }
  
  /**
   * This seed and the two masks after it combine into the arguments decryptSite passes for the
   * read-error prefix.
   */
  public static int errorSeed = (0 >>> 55 | 0 << ~55 + 1) & ~0;
  
  public static long errorMaskLong = Long.reverse(1830245859481235038L);
  
  public static long keyMaskB = Long.reverse(-8070450532247928832L);
  
  public static int startIndex = (0 >>> 70 | 0 << -70) & ~0;
  
  public static int zeroIndex = 0 >>> 11 | 0 << ~11 + 1;
  
  public static int skipScale = 2 >>> 63 | 2 << ~63 + 1;
  
  public static int infoMask = Integer.reverse(Integer.MIN_VALUE);
  
  public static long hashMaskHigh = Long.reverse(1830245859481235038L);
  
  public static long infoMaskLong = Long.reverse(-8070450532247928832L);
  
  public static int nameMaskInt = Integer.reverse(1073741824);
  
  public static long nameMaskLong = Long.reverse(1830245859481235038L);
  
  public static long nameSeedLong = Long.reverse(-8070450532247928832L);
  
  public static int sizeLimit = (6144 >>> 43 | 6144 << ~43 + 1) & ~0;
  
  public static int allOnesMask = Integer.reverse(-1);
  
  public static long versionMaskLong = Long.reverse(-8546047681980387746L);
  
  public static int versionValue = Integer.reverse(-805306368);
  
  public static int withinBoundsFlag = (1 >>> 96 | 1 << ~96 + 1) & ~0;
  
  public static int falseFlag = Integer.reverse(0);
  
  public static int equalsFalseFlag = (0 >>> 183 | 0 << ~183 + 1) & ~0;
  
  public static int equalsTrueFlag = (1024 >>> 106 | 1024 << -106) & ~0;
  
  /**
   * Filled lazily by a, one entry per index, so each string is decrypted at most once.
   */
  public static String[] stringCache;
  
  public static long keyLong;
  
  // Decrypts the stored string at the given index once and caches the result.
  private static String a(int bufferSize, long keyHash) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's keyHash is mixed with two fixed constants to form the 64-bit value the key
    // bytes are cut from.
    long nameEncryptedLong = keyHash ^ 9L ^ 0xBC849FAE1C88781DL;
    if (stringCache[bufferSize] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderN.unmask("",(byte)68,70));
      } 
      byte[] keyBytes = new byte[8];
      // Key bytes are taken big-endian: byte i is (value << 8i) >>> 56, so 0x0102030405060708
      // gives the bytes 01 through 08.
      keyBytes[0] = (byte)(int)(nameEncryptedLong >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(nameEncryptedLong << i * 8L >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE, and an all-zero eight-byte IV is supplied.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; its decoded bytes are decrypted and read as UTF-8.
      stringCache[bufferSize] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[bufferSize])),
          StandardCharsets.UTF_8);
    } 
    return stringCache[bufferSize];
  }
  
  public static String[] encryptedStrings;
  
  public static int cacheSize = (4096 >>> 10 | 4096 << ~10 + 1) & ~0;
  
  public static int encryptedSize = Integer.reverse(536870912);
  
  static {
    // Both tables must exist before initStrings writes into encryptedStrings and before a reads
    // stringCache.
    stringCache = new String[cacheSize];
    encryptedStrings = new String[encryptedSize];
    initStrings();
  }
  
  public static void initStrings() {
    try {
      // Sets the shared keyLong field as well as the local key derived from it.
      keyLong = 8823748220383028888L;
      long key = keyLong ^ 0xBC849FAE1C88781DL;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8L >>> 56L); 
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      for (int j = 1, i = 0; i < j; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = StringDecoder10.decode("",(byte)10,68);
            encryptedStrings[1] = StringDecoderJ.decode("",(byte)10,68);
            encryptedStrings[2] = StringDecoderB2.decrypt("",(byte)10,66);
            encryptedStrings[3] = StringDecoderE.decrypt("",(byte)10,66);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderC.reveal("",(byte)10,69);
            encryptedStrings[1] = StringDecoderB.decrypt("",(byte)10,66);
            encryptedStrings[2] = StringDecoderFive.reveal("",(byte)10,69);
            encryptedStrings[3] = StringDecoderA.decrypt("",(byte)10,66);
            break;
          case 2:
            encryptedStrings[0] = StringDecryptor7.decode("",(byte)10,68);
            break;
          case 4:
            encryptedStrings[0] = StringDecoderD.restore("",(byte)10,65);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable thrown) {
      // Any failure is rethrown unchanged without being declared, so it aborts class
      // initialization.
      throw pass(thrown);
    }
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] types = new Class[3];
    types[0] = MethodHandles.Lookup.class;
    types[1] = String.class;
    types[2] = MethodType.class;
    // The standard bootstrap shape: lookup, name and type in, one object out.
    return MethodType.methodType(Object.class, types);
  }
  
  private static MethodType decryptType() {
    Class<?>[] types = new Class[2];
    types[0] = int.class;
    types[1] = long.class;
    // The (int, long) to String shape of a, which each call site must match exactly.
    return MethodType.methodType(String.class, types);
  }
  
  // Links call sites to the static decryption method a.
  public static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType signature) {
    try {
      // The found method is wrapped in a MutableCallSite after asType adapts it to the requested
      // signature, so a mismatched descriptor fails here, not at call time.
      return new MutableCallSite(lookup.findStatic(IntDataBlock.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE2.unscramble("",(byte)47,67), IntDataBlock.class.getClassLoader())).asType(signature));
    } catch (Exception e) {
      // The rethrown message carries the requested name and signature, with the lookup failure
      // attached as its cause.
      throw new RuntimeException(StringDecoderE2.reveal("",(byte)47,69) + name + StringDecoderDelta.unmask("",(byte)47,70) + signature.toString(), e);
    } 
  }
  
  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap handle that the four string helpers reuse, so the lookup happens
    // once.
    Linkage cell = Linkage.cells.get(1);
    if (cell == null)
      try {
        cell = Linkage.keep(1, MethodHandles.lookup().findStatic(IntDataBlock.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are first mapped to the matching LinkageError, and that error is
        // cached so every later call rethrows it.
        cell = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cell = Linkage.keep(1, null, error);
      }  
    return (MethodHandle)cell.get();
  }
  
  private static String decryptSite(int bufferSize, long keyHash) {
    // Slot 0 is linked on first use; a LinkageError is cached in the slot and rethrown by every
    // later get.
    Linkage cell = Linkage.cells.get(0);
    if (cell == null)
      try {
        cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = Linkage.keep(0, null, error);
      }  
    try {
      // invokeExact needs the exact (int, long) to String type, which Linkage.site checks when the
      // site is built.
      return (String)((CallSite)cell.get()).getTarget().invokeExact(bufferSize, keyHash);
    } catch (Throwable thrown) {
      // Errors raised by the target are passed on unchanged, without being wrapped.
      throw (RuntimeException)Linkage.pass(thrown);
    } 
  }
  
  private static String tailSite(int bufferSize, long keyHash) {
    // Same linking scheme as decryptSite, using slot 2.
    Linkage cell = Linkage.cells.get(2);
    if (cell == null)
      try {
        cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = Linkage.keep(2, null, error);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(bufferSize, keyHash);
    } catch (Throwable thrown) {
      throw (RuntimeException)Linkage.pass(thrown);
    } 
  }
  
  private static String labelSite(int bufferSize, long keyHash) {
    // Same linking scheme as decryptSite, using slot 3.
    Linkage cell = Linkage.cells.get(3);
    if (cell == null)
      try {
        cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = Linkage.keep(3, null, error);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(bufferSize, keyHash);
    } catch (Throwable thrown) {
      throw (RuntimeException)Linkage.pass(thrown);
    } 
  }
  
  private static String textSite(int bufferSize, long keyHash) {
    // Same linking scheme as decryptSite, using slot 4.
    Linkage cell = Linkage.cells.get(4);
    if (cell == null)
      try {
        cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = Linkage.keep(4, null, error);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(bufferSize, keyHash);
    } catch (Throwable thrown) {
      throw (RuntimeException)Linkage.pass(thrown);
    } 
  }
  
  /**
   * Throws any Throwable, checked or not, without declaring it; the RuntimeException return type
   * only lets callers write throw pass(...).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  private static final class Linkage {
    /**
     * Five slots, one per cached link: 0 and 2 to 4 for the string helpers and 1 for the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int lot, Object value, LinkageError error) {
      // compareAndSet makes the first stored link win when threads race, and rereading the slot
      // gives every caller that same cell.
      cells.compareAndSet(lot, null, new Linkage(value, error));
      return cells.get(lot);
    }
    
    Object get() {
      // A cell holding an error rethrows it on every access instead of trying to link again.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... data) {
      try {
        Object result = bootstrap.invokeWithArguments(data);
        if (!(result instanceof CallSite))
          throw new ClassCastException(); 
        // data[2] is the requested MethodType, so a site whose target has any other type is
        // rejected before use.
        if (!((CallSite)result).getTarget().type().equals(data[2]))
          throw new WrongMethodTypeException(); 
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    
    static LinkageError failure(ReflectiveOperationException error) {
      // A cause that is already a LinkageError is returned as it is, without wrapping.
      if (error.getCause() instanceof LinkageError)
        return (LinkageError)error.getCause(); 
      // Defaults to IncompatibleClassChangeError, then narrows to the error matching an access,
      // missing-method or missing-field failure.
      LinkageError out = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        out = new IllegalAccessError(error.getMessage()); 
      if (error instanceof java.lang.NoSuchMethodException)
        out = new NoSuchMethodError(error.getMessage()); 
      if (error instanceof java.lang.NoSuchFieldException)
        out = new NoSuchFieldError(error.getMessage()); 
      out.initCause((error.getCause() == null) ? error : error.getCause());
      return out;
    }
    
    static Object constant(MethodHandle bootstrap, Object... data) {
      try {
        // Rejects a bootstrap handle with fewer than two parameters or whose first parameter is
        // not a Lookup.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        // The bootstrap result passes through an identity handle of the type in data[2], which
        // converts it to that type or fails.
        return MethodHandles.identity((Class<?>)data[2]).invoke(bootstrap.invokeWithArguments(data));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    
    /**
     * Same undeclared rethrow as the outer pass, for use inside this nested class.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
