/*
 * Holds one immutable signed 64-bit value for a tagged binary format: read pulls eight bytes from
 * a DataInputStream, write emits them, and the accessors report the value as a long, a boolean or
 * text. Its label strings (type name, name, text prefix, read-error prefix) are not literals. Each
 * comes from a private per-site helper that lazily links a MutableCallSite through the bootstrap
 * c, and that site targets the decrypting method a. The static initializer sets all shared state
 * once: integer flags and indices, key longs, and the encrypted table filled by initStrings, which
 * must finish before any label lookup. Decrypted results are cached per index, and Linkage cells
 * cache each linked site or its failure.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderC4;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongTag
  extends Packet
{
  private static int equalsMatchFlag;
  private static int encryptedCount;
  /**
   * The only per-instance state; being final, it keeps equals and hashCode stable for the tag's
   * whole life.
   */
  public final long value;
  /**
   * Parallel to encrypted: slot i holds the plain text of encrypted[i] once a(i, ...) has run, and
   * null before that.
   */
  private static String[] decrypted;
  private static int nonZeroFlag;
  private static long nameKeyA;
  private static int zeroFlag;
  private static long textKeyB;
  private static long keySeed;
  private static int typeId;
  private static long nameKeyB;
  private static int decryptedCount;
  private static long textKeyA;
  private static int equalsMismatchFlag;
  private static long readErrorKey;
  private static int readErrorIndex = (0 >>> 108 | 0 << -108) & ~0;
  /**
   * Rotating -1 leaves all 32 bits set, so masking readErrorIndex with it keeps slot 0.
   */
  private static int readErrorIndexMask = -1 >>> 8 | -1 << -8;
  private static int textIndex;
  private static int nameIndex;
  private static int typeNameIndex;
  private static int flagZero;
  private static int flagNonZero;
  /**
   * Base64 ciphertexts indexed like decrypted, written by initStrings.
   */
  private static String[] encrypted;
  private static long typeNameKey;
  
  static
  {
    readErrorKey = Long.reverse(6023567691313361086L);
    // Shifts of 160 reduce mod 32 to 0, so both halves stay 1 and the text prefix uses slot 1.
    textIndex = (1 >>> 160 | 1 << -160) & ~0;
    textKeyA = Long.reverse(-5073301790527541058L);
    textKeyB = Long.reverse(-1585267068834414592L);
    // Reversing moves bit 30 to bit 1, giving slot 2 for the name; reversing 0xC0000000 below
    // gives slot 3 for the type name.
    nameIndex = Integer.reverse(1073741824);
    nameKeyA = Long.reverse(-5073301790527541058L);
    nameKeyB = Long.reverse(-1585267068834414592L);
    typeNameIndex = Integer.reverse(-1073741824);
    typeNameKey = Long.reverse(6023567691313361086L);
    // 2^19 shifted right by 113 mod 32 = 17 gives 4; the left shift by 15 reaches 2^34, which
    // overflows to 0, so getType returns 4.
    typeId = (524288 >>> 113 | 524288 << ~113 + 1) & ~0;
    // Reversing MIN_VALUE gives 1 and reversing 0 gives 0, so asBoolean reports true only for a
    // non-zero value.
    nonZeroFlag = Integer.reverse(Integer.MIN_VALUE);
    zeroFlag = Integer.reverse(0);
    flagNonZero = (1024 >>> 138 | 1024 << ~138 + 1) & ~0;
    flagZero = Integer.reverse(0);
    equalsMatchFlag = 32768 >>> 207 | 32768 << ~207 + 1;
    equalsMismatchFlag = (0 >>> 44 | 0 << -44) & ~0;
    // 16 >>> (66 mod 32 = 2) is 4, and reversing 2^29 is also 4, so both tables have slots 0 to 3,
    // covering the four indices used.
    decryptedCount = 16 >>> 66 | 16 << ~66 + 1;
    encryptedCount = Integer.reverse(536870912);
    // The counts must be set before the arrays are sized, and encrypted must exist before
    // initStrings writes into it.
    decrypted = new String[decryptedCount];
    encrypted = new String[encryptedCount];
    initStrings();
  }
  
  // Decrypts the string at the given index once and caches it
  private static String a(int index, long key)
    throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
  {
    // Each site helper passes in a key, which is mixed with 0x57 and a fixed constant to form the
    // 64-bit seed.
    long seed = key ^ 0x57L ^ 0xad10408bf6dd60c5L;
    // Decrypts only on first use; later calls for the same index return the cached string without
    // touching the cipher.
    if (LongTag.decrypted[index] == null)
    {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try
      {
        cipher = Cipher.getInstance(new String(new byte[] { 68, (byte)(18 + 51), (byte)(54 + 29),
            (byte)(13 + 34), (byte)(61 + 6), (byte)(44 + 22), (byte)(61 + 6), (byte)(15 + 32),
            (byte)(32 + 48), (byte)(18 + 57), (byte)(53 + 14), (byte)(6 + 77), (byte)(3 + 50),
            (byte)(60 + 20), (byte)(33 + 64), (byte)(14 + 86), (byte)(32 + 68), (byte)(3 + 102),
            (byte)(27 + 83), 103 }, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte)(18 + 51), 83 },
            StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
        // A failure to obtain the cipher or key factory is wrapped unchecked, so it surfaces at
        // the first label lookup.
        throw new RuntimeException(StringDecoderA.B("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u017d\u017c\u018c\u0191\u0181\u0187\u0181\u0150\u0190\u0185\u0198\u0154\u04e4\u04e9\u04db\u04c4\u04f3\u04eb\u04e1\u04cd\u04f7\u04e2\u04f0\u04f8", (byte)68, 66));
      }
      // The seed is split big-endian into eight key bytes: for seed 0x0102030405060708, shifting
      // left by 8*i and then right by 56 yields 01, 02, up to 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(seed >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte)(int)(seed << byteIndex * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; with a fixed IV, the same index and key always give the
      // same plain text.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The Base64 text is decoded before decryption and the result is read as UTF-8; a wrong key
      // reaches the caller as a crypto exception.
      LongTag.decrypted[index] = new String(cipher.doFinal(Base64.getDecoder()
          .decode(encrypted[index])), StandardCharsets.UTF_8);
    }
    return LongTag.decrypted[index];
  }
  
  @Override
  public void write(DataOutputStream stream)
    throws IOException
  {
    // Writes exactly eight big-endian bytes, which read reverses with readLong.
    stream.writeLong(getValue());
  }
  
  @Override
  public long getAsLong()
  {
    return getValue();
  }
  
  @Override
  public String getText()
  {
    // Appends the value in decimal to the slot-1 string, so -5 yields the prefix followed by "-5".
    return textSite(textIndex, textKeyA ^ textKeyB) + getValue();
  }
  
  public long getValue()
  {
    return value;
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Yields true when o is this same object or another LongTag with an equal value. Null or any
    // other type yields false because instanceof fails. The mismatch flag decodes to 0 and the
    // match flag to 1, since 32768 >>> 15 is 1 and the left part overflows to 0.
    return this != o && (!(o instanceof LongTag)
        || ((LongTag)o).value != value) ? (equalsMismatchFlag & 1) != 0 : (equalsMatchFlag & 1) != 0;
  }
  
  /**
   * Never throws: an IOException, including end of stream before eight bytes, becomes an
   * NbtCaptcha2 instead, so callers must check the returned type.
   */
  public static Packet read(DataInputStream stream)
  {
    try
    {
      return new LongTag(stream.readLong());
    }
    catch (IOException e)
    {
      // The slot-0 prefix is followed by the exception message.
      return new NbtCaptcha2(readErrorSite(readErrorIndex & readErrorIndexMask, readErrorKey) + e.getMessage());
    }
  }
  
  // Bootstrap that links each string call site to a(int, long)
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    try
    {
      // The handle is adapted with asType to the requested type, so the helpers' invokeExact with
      // (int, long)String matches.
      return new MutableCallSite(lookup.findStatic(LongTag.class,
          new String(new byte[] { 97 }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderC.A("\u00f5\u0117\u0119\u00f9\u011d\u013c\u0134\u014a\u0136\u0105\u0143\u0139\u0147\u0141\u010a\u012f\u0151\u0150\u0148\u014e\u0148\u011d", (byte)39, 65), LongTag.class.getClassLoader()))
          .asType(type));
    }
    catch (Exception e)
    {
      // The requested name and type are appended to the failure text to identify which link
      // failed.
      throw new RuntimeException(StringDecryptorH.D("\u048d\u049a\u0499\u045c\u049c\u0498\u0493\u049c\u04a7\u0496\u0463\u0496\u04a4\u04ab\u04a1\u049b\u04a9\u04af\u046b\u04a0\u049f\u04af\u04b4\u04a4\u04aa\u04a4\u0473\u04b3\u04a8\u04bb\u0477\u0807\u080c\u07fe\u07e7\u0816\u080e\u0804\u07f0\u081a\u0805\u0813\u081b\u048f", (byte)39, 68) + name
          + StringDecoderI.E("\u051d", (byte)39, 69)
          + type.toString(), e);
    }
  }
  
  @Override
  public int hashCode()
  {
    // Truncates to the low 32 bits, so equal values hash alike as equals needs; 1 and 2^32+1 both
    // hash to 1.
    return (int)value;
  }
  
  @Override
  public int getType()
  {
    return typeId;
  }
  
  @Override
  public boolean asBoolean()
  {
    // Uses flags that decode to 1 for non-zero and 0 for zero.
    return getValue() != 0L ? (nonZeroFlag & 1) != 0 : (zeroFlag & 1) != 0;
  }
  
  public LongTag(long value)
  {
    this.value = value;
  }
  
  @Override
  public String getTypeName()
  {
    // Resolves decrypted slot 3.
    return typeNameSite(typeNameIndex, typeNameKey);
  }
  
  private static void initStrings()
  {
    try
    {
      LongTag.keySeed = 9010861270143867293L;
      long key = LongTag.keySeed ^ 0xad10408bf6dd60c5L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte)(62 + 6), (byte)(61 + 8), 83,
          (byte)(29 + 18), (byte)(43 + 24), (byte)(60 + 6), 67, (byte)(31 + 16), (byte)(49 + 31),
          (byte)(48 + 27), (byte)(20 + 47), (byte)(4 + 79), (byte)(17 + 36), (byte)(23 + 57),
          (byte)(48 + 49), (byte)(34 + 66), (byte)(92 + 8), (byte)(89 + 16), (byte)(14 + 96),
          (byte)(19 + 84) }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte)(9 + 60), 83 },
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte)(int)(key << byteIndex * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With count at 1 only step 0 runs, and that case fills all four encrypted slots that a()
      // later reads by index.
      int count = 1;
      for (int step = 0; step < count; step++) {
        switch (step)
        {
        case 0: 
          encrypted[0] = StringCipherM.C("\u0473\u044c\u0438\u0446\u0456\u0477\u0467\u043b\u0476\u044e\u0457\u0454\u045b\u046f\u047a\u0459\u045e\u0481\u044b\u0455\u0464\u046f\u0460\u047a\u045a\u047f\u0494\u0473\u0453\u0451\u0482\u0485\u0469\u0473\u047c\u0470\u0471\u0490\u045d\u0481\u049b\u047c\u0491\u049b\u0482\u047d\u0477\u0489\u04a0\u0476\u0468\u0477\u0499\u0476\u0473\u0474", (byte)25, 67);
          encrypted[1] = StringDecoderC4.F("\u0549\u0542\u052d\u0503\u052a\u0547\u0529\u053e\u0531\u054f\u0552\u051d", (byte)25, 70);
          encrypted[2] = CaptchaStringDecoder.E("\u0518\u0537\u051e\u051e\u054b\u0540\u0552\u051e\u053e\u0528\u0553\u052e\u054f\u052a\u0551\u0556\u051e\u053e\u0518\u0533\u053c\u053b\u0528\u0529", (byte)25, 69);
          encrypted[3] = StringDecoderE.A("\u00f4\u0113\u00fa\u00fa\u0127\u011c\u012e\u00fa\u011a\u0104\u012f\u010a\u012b\u0106\u012d\u0132\u00fa\u011a\u00f4\u010f\u0118\u0117\u0104\u0105", (byte)25, 65);
          break;
        case 1: 
          encrypted[0] = ConfigStringDecoder.A("\u0124\u00fd\u00e9\u00f7\u0107\u0128\u0118\u00ec\u0127\u00ff\u0108\u0105\u010c\u0120\u012b\u010a\u010f\u0132\u00fc\u0106\u0115\u0120\u0111\u012b\u010b\u0130\u0145\u0124\u0104\u0102\u0133\u0136\u011a\u0124\u012d\u0121\u0122\u0141\u010e\u0132\u014c\u012d\u0144\u0111\u010e\u0138\u0141\u0115\u0118\u0115\u0159\u0149\u015b\u011b\u0130\u0162\u015b\u015a\u0152\u014e\u0141\u013f\u015f\u0121", (byte)25, 65);
          encrypted[1] = ErrorMessages.A("\u012b\u0128\u011f\u00f6\u010f\u0108\u00fe\u00e8\u0112\u00ea\u00eb\u00f9", (byte)25, 65);
          encrypted[2] = StringDecoderC4.D("\u0443\u0462\u0449\u0449\u0476\u046b\u047d\u0449\u0469\u0453\u047d\u045a\u044e\u0465\u0461\u0463\u045a\u0443\u047a\u0488\u0455\u048c\u0453\u0454", (byte)25, 68);
          encrypted[3] = CaptchaStringDecoder.C("\u0443\u0462\u0449\u0449\u0476\u046b\u047d\u0449\u0469\u0453\u0480\u0456\u045a\u047e\u0460\u0466\u0489\u0454\u047f\u0449\u0475\u0456\u0453\u0454", (byte)25, 67);
          break;
        case 2: 
          encrypted[0] = StringDecoderE2.D("\u0431\u0477\u0473\u0451\u0475\u045a\u044d\u0472\u0480\u0470\u045c\u0442\u0473\u0485\u043d\u0471\u0446\u0462\u044a\u043e\u0459\u0462\u0463\u048f\u045e\u0452\u048d\u045f\u046c\u0471\u0453\u0468", (byte)25, 68);
          break;
        case 4: 
          encrypted[0] = MessageStrings.A("\u012a\u00f7\u00ff\u0122\u00e8\u0119\u010b\u00ea\u010e\u012a\u010b\u0127\u011f\u0103\u00f1\u013a\u0104\u0126\u011c\u0135\u012a\u0117\u0104\u0105", (byte)25, 65);
          break;
        default: 
          break;
        }
      }
    }
    catch (Throwable thrown)
    {
      // Any failure, checked or not, leaves unchanged; inside the static initializer the JVM
      // reports a non-Error throwable as ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }
  
  @Override
  public long asLong(long defaultValue)
  {
    // Ignores defaultValue because a value is always present.
    return getValue();
  }
  
  @Override
  public boolean asBooleanFlag(boolean defaultValue)
  {
    // Same rule as asBoolean; defaultValue is ignored.
    return getValue() != 0L ? (flagNonZero & 1) != 0 : (flagZero & 1) != 0;
  }
  
  public String getName()
  {
    // Resolves slot 2, using the same key combination as getText.
    return nameSite(nameIndex, nameKeyA ^ nameKeyB);
  }
  
  /**
   * The generic cast lets a checked Throwable escape undeclared. The method never returns
   * normally, and its RuntimeException return type lets callers write throw rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
  
  private static String textSite(int index, long key)
  {
    // Cell 0 caches this site; the first call bootstraps it with decryptType so the target is
    // (int, long)String. A LinkageError is stored in the cell too, so later calls rethrow it
    // rather than retry.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable thrown)
    {
      // Rethrows anything from a(), including its checked crypto exceptions, without wrapping.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the bootstrap handle shared by all four site helpers.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
            .findStatic(LongTag.class, "c", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective failures become LinkageErrors so the cell can store them.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    // Matches c's signature: (Lookup, String, MethodType) returning Object.
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType decryptType()
  {
    Class<?>[] parameters = { int.class, long.class };
    // Matches a: (int, long) returning String.
    return MethodType.methodType(String.class, parameters);
  }
  
  private static String readErrorSite(int index, long key)
  {
    // Cell 2 backs the read-error prefix used by read.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static String typeNameSite(int index, long key)
  {
    // Cell 3 backs getTypeName.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static String nameSite(int index, long key)
  {
    // Cell 4 backs getName.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  // Lazily linked call sites and handles, one cell each
  private static final class Linkage
  {
    /**
     * Cells: 0 text site, 1 bootstrap handle, 2 read-error site, 3 type-name site, 4 name site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // If two threads link at once, compareAndSet keeps the first result and both callers get
      // that stored cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A cached failure is rethrown on every access.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The arguments are (lookup, name, type), so arguments[2] is the expected MethodType
        // checked below.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Requires at least two parameters with Lookup first. The result then passes through
        // identity for the class in arguments[2], which converts it to that type or fails.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is returned directly.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }
      // Starts from IncompatibleClassChangeError and swaps in a closer match, e.g.
      // NoSuchMethodException becomes NoSuchMethodError with the same message.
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
      // The cause is the original cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
}
