/*
 * Holds an int array as a tag with a type id, reading and writing it as a four-byte count followed
 * by that many big-endian ints and comparing tags by array content. Its text (description, summary
 * prefix, type name and read-error prefix) comes from call sites that take an int index and a long
 * key, and Linkage caches each site per cell. Method a DES-decrypts a Base64 entry of
 * encryptedStrings and caches the plain text by index. The second static block runs loadStrings
 * only after the first block has sized both string arrays, so the order of the two blocks matters.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.StringDecoderH2;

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

public class CaptchaIntArray extends NbtTag {

  private static int ENCTYPE_A;
  private static int MASK_A;
  private static int VERSION_NUM;
  private static int READ_START = 0 >>> 112 | 0 << -112;
  private static int WRITE_START;
  private static int EQ_FLAG_TRUE;
  private static int EQ_FLAG_FALSE;
  private static long NAME_SEED_LOW;
  private static long NAME_SEED_HIGH;
  private static int LABEL_OFFSET;
  private static long KEY_HIGH_A;
  private static long KEY_HIGH_B;
  private static int FLAG_A;
  private static int FLAG_B;
  private static long SUMMARY_SEED;
  private static int SUMMARY_MASK;
  private static int KEY_OFFSET;
  private static long READ_ERROR_SALT;

  /**
   * Stored as passed to the constructor, and the getters return this same reference, so a caller's
   * later changes to the array show up in the tag.
   */
  public final int[] values;

  private static int INT_SIZE;
  private static int DECRYPT_COUNT;
  private static int ENCRYPT_COUNT;

  /**
   * Plain-text cache with one slot per index passed to a; null means that index is not yet
   * decrypted.
   */
  private static String[] decryptedStrings;
  /**
   * Base64 cipher texts, filled by loadStrings and read by a.
   */
  private static String[] encryptedStrings;

  private static long DES_KEY_SEED;

  static {
    // Each x >>> n | x << -n in this block rotates x right by n mod 32, and rotating 0 gives 0.
    KEY_OFFSET = (0 >>> 33 | 0 << ~33 + 1) & ~0;
    READ_ERROR_SALT = Long.reverse(-7155217016299435665L);
    WRITE_START = 0 >>> 70 | 0 << ~70 + 1;
    // 2097152 is 2^21, and rotating it right by 51 mod 32 = 19 gives 4, the byte size of one int
    // that skip multiplies by.
    INT_SIZE = 2097152 >>> 51 | 2097152 << ~51 + 1;
    // Reversing MIN_VALUE moves its top bit to bit 0, giving 1. SUMMARY_MASK rotates -1 and stays
    // -1, so MASK_A & SUMMARY_MASK is 1.
    MASK_A = Integer.reverse(Integer.MIN_VALUE);
    SUMMARY_MASK = -1 >>> 249 | -1 << -249;
    // Same value as READ_ERROR_SALT, so the summary and read-error lookups pass the same key with
    // different indexes.
    SUMMARY_SEED = Long.reverse(-7155217016299435665L);
    // 512 is 2^9, and rotating it right by 104 mod 32 = 8 gives 2, the index getTypeName passes.
    LABEL_OFFSET = (512 >>> 104 | 512 << ~104 + 1) & ~0;
    KEY_HIGH_A = Long.reverse(4085767653617322351L);
    KEY_HIGH_B = Long.reverse(-6629298651489370112L);
    // Reversing 0xC0000000 gives 3, the index describe passes; the two name seeds below repeat
    // KEY_HIGH_A and KEY_HIGH_B, so describe and getTypeName pass the same XORed key.
    ENCTYPE_A = Integer.reverse(-1073741824);
    NAME_SEED_LOW = Long.reverse(4085767653617322351L);
    NAME_SEED_HIGH = Long.reverse(-6629298651489370112L);
    VERSION_NUM = Integer.reverse(-805306368);
    // 16 rotated right by 228 mod 32 = 4 gives 1, and FLAG_B gives 0. hasIndex tests bit 0 of
    // each, so they act as true and false, as do EQ_FLAG_TRUE (1) and EQ_FLAG_FALSE (0) in equals.
    FLAG_A = (16 >>> 228 | 16 << -228) & ~0;
    FLAG_B = (0 >>> 199 | 0 << ~199 + 1) & ~0;
    EQ_FLAG_TRUE = Integer.reverse(Integer.MIN_VALUE);
    EQ_FLAG_FALSE = Integer.reverse(0);
    // Both counts come out as 4: reversing 2^29 gives 2^2, and 2^21 rotated right by 179 mod 32 =
    // 19 gives 4.
    DECRYPT_COUNT = Integer.reverse(536870912);
    ENCRYPT_COUNT = (2097152 >>> 179 | 2097152 << ~179 + 1) & ~0;
    decryptedStrings = new String[DECRYPT_COUNT];
    encryptedStrings = new String[ENCRYPT_COUNT];
  }

  public CaptchaIntArray(int[] values) {
    this.values = values;
  }

  /**
   * Advances past an encoded int array without keeping it by reading the count and skipping count
   * * INT_SIZE bytes, so a count of 5 skips 20 bytes. An IOException is caught and ignored, so a
   * stream that ends early just stops the skip.
   */
  static void skip(DataInputStream stream) {
    try {
      int length = stream.readInt();
      stream.skipBytes(length * INT_SIZE);
    } catch (IOException e) {
    }
  }

  /**
   * Text comes from cache slot 3, keyed by the XOR of the two name seeds.
   */
  public String describe() {
    return nameString(ENCTYPE_A, NAME_SEED_LOW ^ NAME_SEED_HIGH);
  }

  public int[] getValues() {
    return this.values;
  }

  // Looked up by name from the call site bootstrap.
  private static String a(int index, long seed)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // The seed is mixed with two constants to give the 64-bit source of the DES key.
    long key = seed ^ 37L ^ 0xc83a0acf6d5df229L;

    // Each index is decrypted once, and later calls return the cached text.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;

      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderC5.deobfuscate("", (byte) 71, 68));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);

      // key << i*8 >>> 56 isolates byte i counted from the most significant end, so the key bytes
      // are laid out big-endian; for example, i = 1 takes bits 55 to 48.
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  /**
   * Sets the fixed DES seed and fills encryptedStrings. Any throwable is rethrown unchanged
   * through rethrow, so class initialization fails with the original error.
   */
  private static void loadStrings() {
    try {
      DES_KEY_SEED = -679439666767082212L;
      long desKey = DES_KEY_SEED ^ 0xc83a0acf6d5df229L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (desKey >>> 56);

      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
      }

      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With count at 1, the loop runs once with i = 0, which fills all four slots.
      int count = 1;

      for (int i = 0; i < count; ++i) {
        switch (i) {
          case 0 -> {
            encryptedStrings[0] = StringDecoderF2.decode("", (byte) 56, 66);
            encryptedStrings[1] = StringDecoder13.unmask("", (byte) 56, 69);
            encryptedStrings[2] = StringDecoderC.deobfuscate("", (byte) 56, 68);
            encryptedStrings[3] = StringDecoder13.decode("", (byte) 56, 66);
          }
          case 1 -> {
            encryptedStrings[0] = DescriptorDecoder.reveal("", (byte) 56, 70);
            encryptedStrings[1] = StringDecoderE.reveal("", (byte) 56, 70);
            encryptedStrings[2] = DescriptorDecoder2.unmask("", (byte) 56, 69);
            encryptedStrings[3] = StringDecryptorF.decode("", (byte) 56, 66);
          }
          case 2 -> encryptedStrings[0] = StringDecoderC3.decrypt("", (byte) 56, 67);
          case 4 -> encryptedStrings[0] = StringDecoderH2.deobfuscate("", (byte) 56, 68);
          default -> {
          }
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public int hashCode() {
    // Based on content, which matches equals, since equals compares the arrays with Arrays.equals.
    return Arrays.hashCode(this.values);
  }

  @Override
  public String getValue() {
    // The prefix from cache slot 1 is followed by the element count, so a three-element array ends
    // in 3.
    return summaryString(MASK_A & SUMMARY_MASK, SUMMARY_SEED) + this.values.length;
  }

  @Override
  public void write(DataOutputStream stream) throws IOException {
    // The layout matches read: a four-byte big-endian count, then each element as four big-endian
    // bytes.
    stream.writeInt(this.values.length);

    for (int i = WRITE_START; i < this.values.length; ++i) {
      stream.writeInt(this.values[i]);
    }
  }

  @Override
  public int[] newIntArray() {
    // Returns the live array itself, so edits by the caller change this tag.
    return this.values;
  }

  @Override
  public boolean hasIndex(int index) {
    // True when index is at most the length, so an index equal to the length counts. With length
    // 3, index 3 gives true and index 4 gives false.
    return this.values.length >= index ? (FLAG_A & 1) != 0 : (FLAG_B & 1) != 0;
  }

  @Override
  public String getTypeName() {
    // The type name comes from cache slot 2.
    return typeNameString(LABEL_OFFSET, KEY_HIGH_A ^ KEY_HIGH_B);
  }

  /**
   * Any IOException, whether from a negative count or from a stream that ends early, becomes a
   * CaptchaMessage whose text is the read-error prefix plus the exception message, so callers get
   * a tag instead of an exception.
   */
  public static NbtTag read(DataInputStream stream) {
    try {
      int length = stream.readInt();
      if (length < 0) {
        throw new IOException("Negative int array length: " + length);
      }
      // Grow the array as elements arrive so the declared length alone never decides the allocation.
      int[] values = new int[Math.min(length, 1024)];

      for (int i = READ_START; i < length; ++i) {
        if (i == values.length) {
          // Sizes are doubled in long arithmetic so they cannot overflow int, and capped at the
          // declared count; a count of 3000 grows the array from 1024 to 2048 to 3000.
          values = Arrays.copyOf(values, (int) Math.min(length, (long) values.length * 2));
        }
        values[i] = stream.readInt();
      }

      return new CaptchaIntArray(values);
    } catch (IOException e) {
      return new CaptchaMessage(
          readErrorString(KEY_OFFSET, READ_ERROR_SALT) + e.getMessage());
    }
  }

  @Override
  public int typeId() {
    // VERSION_NUM is the bit reverse of 0xD0000000, which is 11.
    return VERSION_NUM;
  }

  @Override
  public int[] normalizeIntArray(int[] array) {
    // Ignores the argument and returns this tag's own array.
    return this.values;
  }

  // Bootstrap for the dynamically linked string call sites.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(CaptchaIntArray.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderE3.unscramble("", (byte) 14, 65),
              CaptchaIntArray.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(DescriptorDecoder2.decode("", (byte) 14, 66) + name
          + StringDecoderE2.decrypt("", (byte) 14, 67) + type.toString(), e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Returns false when o is another object that is either not a CaptchaIntArray or holds a
    // different array, and true in every other case.
    return this != o && (!(o instanceof CaptchaIntArray)
        || !Arrays.equals(((CaptchaIntArray) o).values, this.values)) ? (EQ_FLAG_FALSE & 1) != 0 : (EQ_FLAG_TRUE & 1) != 0;
  }

  /**
   * Throws any throwable unchecked: T is erased, so a checked exception passes without a throws
   * clause, and the RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String nameString(int index, long key) {
    // Cell 0 holds this method's site. On first use the site is linked and stored, or the
    // LinkageError is stored so that later calls rethrow it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static types to match siteType exactly, (int, long) returning
      // String, hence the cast to String.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle shared by all four string lookups, and failure turns a
    // reflective exception into the matching LinkageError.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(CaptchaIntArray.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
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

  /**
   * Every string site takes an int index and a long key and returns a String.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String summaryString(int index, long key) {
    // Same pattern as nameString, using cell 2, for getValue.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String typeNameString(int index, long key) {
    // Same pattern, using cell 3, for getTypeName.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String readErrorString(int index, long key) {
    // Same pattern, using cell 4, for the error prefix in read.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Caches linked call sites and bootstrap handles, or the error raised while linking them.
  private static final class Linkage {
    /**
     * One cell per linked item: cells 0, 2, 3 and 4 hold the string sites and cell 1 holds the
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first Linkage stored in a cell is kept, and a thread that loses the race gets the
      // winner's value or error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored linking failure is thrown again on every access.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and checks that it returns a CallSite whose
     * target type equals the type at arguments[2]. Errors pass through unchanged, and any other
     * throwable becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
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

    /**
     * Requires a bootstrap with at least two parameters and Lookup first, then casts its result to
     * the class at arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Reuses a LinkageError cause as it is. Otherwise it maps IllegalAccess, NoSuchMethod and
     * NoSuchField exceptions to the matching Error and anything else to
     * IncompatibleClassChangeError, with the cause chained.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static {
    // Runs after the first static block, when both string arrays are already sized.
    loadStrings();
  }
}
