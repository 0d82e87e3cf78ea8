/*
 * Holds one 64-bit long as a tag, written and read as exactly eight bytes. Boolean answers such as
 * equality and the animated flag come from static int flags chosen by the value, not from
 * literals. Prefix, suffix, name and read-error texts are fetched from a static table of Base64
 * ciphertexts that is decrypted lazily under a DESKeySpec key derived from a masked long. Each
 * text method reaches the decryptor through a call site that is linked on first use and cached,
 * with any linkage failure, in its own slot of Linkage.cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderB4;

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

public class LongToken extends Tag
{
  /**
   * Immutable payload; equals, hashCode, write and the suffix text all read it, so two tokens with
   * the same value behave alike.
   */
  public final long value;
  
  public LongToken(long value)
  {
    this.value = value;
  }
  
  @Override
  public boolean isAnimated()
  {
    // Only the low bit of the chosen flag counts, so any odd flag value means true; a zero value
    // and a non-zero value may answer differently.
    return getValue() != 0L ? (animatedWhenSet & 1) != 0 : (animatedWhenZero & 1) != 0;
  }
  
  public static Tag read(DataInputStream dis)
  {
    try
    {
      // readLong consumes exactly eight big-endian bytes; a stream that ends early throws
      // EOFException, which is an IOException.
      return new LongToken(dis.readLong());
    }
    catch (IOException e)
    {
      // Read failures do not throw: a different Tag type comes back carrying the error text plus
      // the exception message, so callers must check the returned type, and a null message is
      // appended as "null".
      return new EncryptedStringHolder(readErrorText(readErrorIndex, readErrorKey ^ readErrorMask) + e.getMessage());
    }
  }
  
  @Override
  public boolean identityBool(boolean z)
  {
    // The argument is ignored; the answer depends only on whether the value is zero and on the low
    // bit of the matching flag.
    return getValue() != 0L ? (flagWhenSet & 1) != 0 : (flagWhenZero & 1) != 0;
  }
  
  @Override
  public long identityLong(long l)
  {
    // The argument is ignored, so this is the stored value whatever is passed.
    return getValue();
  }
  
  @Override
  public long getSeed()
  {
    return getValue();
  }
  
  public long getValue() { return value; }
  
  // Cache of decrypted strings and their encrypted Base64 sources
  private static String[] decryptedStrings4;
  private static String[] encryptedStrings5;
  
  /**
   * The masked key is unmasked again inside the decryptor, so the key and mask pair must stay
   * matched for the text to decrypt.
   */
  public String describeName() { return nameText(nameIndex, nameKey ^ nameMask); }
  
  @Override
  public int getTypeId()
  {
    return typeId;
  }
  
  @Override
  public void write(DataOutputStream dos) throws IOException
  {
    // Mirrors read exactly, so a write followed by a read restores the same value.
    dos.writeLong(getValue());
  }
  
  @Override
  public String getPrefix() {
    return prefixText(prefixIndex, prefixKey ^ prefixMask);
  }
  
  @Override
  public String getSuffix() {
    // The decimal value is appended after the decrypted text, e.g. a value of -5 ends the suffix
    // with "-5".
    return suffixText(suffixIndex, suffixKey ^ suffixMask) + getValue();
  }
  
  @Override
  public int hashCode() {
    // The cast keeps only the low 32 bits, so 0x1_0000_0005L and 5L both hash to 5; equal values
    // still always give equal hashes.
    return (int)value;
  }
  
  @Override
  public boolean equals(Object object)
  {
    // Either branch returns a flag's low bit rather than a literal, so equality depends on
    // equalFlag and unequalFlag keeping the right bits.
    return (this == object) || (((object instanceof LongToken)) && (((LongToken)object).value == value)) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
  }
  
  // Obfuscated constants: string indices, key halves and boolean results
  private static long suffixMask;
  private static int animatedWhenZero;
  private static int equalFlag;
  private static int nameIndex;
  private static int animatedWhenSet;
  private static int decryptedCount;
  private static int unequalFlag;
  private static long nameMask;
  private static long readErrorMask;
  private static int encryptedCount;
  private static int prefixIndex;
  private static int suffixIndex;
  private static int flagWhenZero;
  private static long prefixMask;
  private static long readErrorKey;
  private static int readErrorIndex = 0 >>> 99 | 0 << ~99 + 1;
  private static long prefixKey;
  private static long nameKey;
  private static long keySeed;
  private static int typeId;
  private static int flagWhenSet;
  private static long suffixKey;
  
  /**
   * The string arrays must be sized before initStrings runs, because it writes straight into
   * encryptedStrings5.
   */
  static
  {
    readErrorKey = Long.reverse(-3791217988108861531L);
    readErrorMask = Long.reverse(7926335344172072960L);
    suffixIndex = (16 >>> 132 | 16 << ~132 + 1) & ~0;
    suffixKey = Long.reverse(-3791217988108861531L);
    suffixMask = Long.reverse(7926335344172072960L);
    nameIndex = Integer.reverse(1073741824);
    nameKey = Long.reverse(-3791217988108861531L);
    nameMask = Long.reverse(7926335344172072960L);
    prefixIndex = Integer.reverse(-1073741824);
    prefixKey = Long.reverse(-3791217988108861531L);
    prefixMask = Long.reverse(7926335344172072960L);
    typeId = 262144 >>> 176 | 262144 << ~176 + 1;
    animatedWhenSet = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
    animatedWhenZero = (0 >>> 34 | 0 << -34) & ~0;
    flagWhenSet = Integer.reverse(Integer.MIN_VALUE);
    flagWhenZero = (0 >>> 206 | 0 << -206) & ~0;
    equalFlag = Integer.reverse(Integer.MIN_VALUE);
    unequalFlag = 0 >>> 254 | 0 << -254;
    decryptedCount = (32768 >>> 205 | 32768 << -205) & ~0;
    encryptedCount = Integer.reverse(536870912);
    decryptedStrings4 = new String[decryptedCount];
    encryptedStrings5 = new String[encryptedCount];
    initStrings();
  }
  
  private static void initStrings()
  {
    try {
      keySeed = -6486083852660422957L;
      // The same constant is XORed in by the decryptor, so both places must change together.
      long key = keySeed ^ 0xBA3AFD2B74BEEEAFL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] def_ = new byte[8];
      // Key bytes are taken most significant first, e.g. 0x0102030405060708L gives bytes 01
      // through 08.
      def_[0] = ((byte)(int)(key >>> 56));
      for (int i = 1; i < 8; i++) {
        def_[i] = ((byte)(int)(key << i * 8 >>> 56));
      }
      SecretKey specKey = keyFactory.generateSecret(new DESKeySpec(def_));
      // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
      cipher.init(2, specKey, new IvParameterSpec(new byte[8]));
      
      int length = 1; for (int j = 0; j < length; j++) {
        switch (j) {
        case 0: 
          encryptedStrings5[0] = StringDecryptorH.decode("", (byte)23, 66);
          encryptedStrings5[1] = StringDecoderB4.decipher("", (byte)23, 67);
          encryptedStrings5[2] = StringDecoderA3.deobfuscate("", (byte)23, 70);
          encryptedStrings5[3] = DescriptorDecoder.decipher("", (byte)23, 67); continue;
        case 1: 
          encryptedStrings5[0] = StringDecoderI.reveal("", (byte)23, 69);
          encryptedStrings5[1] = StringDecoderH.reveal("", (byte)23, 69);
          encryptedStrings5[2] = CipherErrors.descramble("", (byte)23, 68);
          encryptedStrings5[3] = StringDecoderA3.decode("", (byte)23, 66); break;
        case 4: 
          encryptedStrings5[0] = StringDecoderB2.descramble("", (byte)23, 68); continue;
        case 2: 
          encryptedStrings5[0] = CipherErrors.reveal("", (byte)23, 69);
        }
        
      }
    } catch (Throwable throwable) {
      // Any failure, checked or not, leaves the static initializer unwrapped here; a non-Error
      // then surfaces as ExceptionInInitializerError and the class cannot be used.
      throw rethrowUnchecked(throwable);
    }
  }
  
  // Looked up by name from bootstrap, so the name must stay "a"
  private static String a(int index, long maskedKey)
    throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
  {
    byte[] ivBytes = new byte[8];
    // Callers pass key ^ mask; XORing with 0x76 and the shared constant gives the DES key, so a
    // wrong pair yields garbage or BadPaddingException.
    long key = maskedKey ^ 0x76L ^ 0xBA3AFD2B74BEEEAFL;
    
    // A null slot means not yet decrypted; after the first call the cached text is returned
    // without touching the cipher.
    if (decryptedStrings4[index] == null)
    {
      Cipher cipher;
      
      SecretKeyFactory keyFactory;
      
      try
      {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      }
      catch (Exception e) {
        throw new RuntimeException(StringDecoder11.deobfuscate("", (byte)28, 70));
      }
      
      byte[] keyBytes = new byte[8];
      keyBytes[0] = ((byte)(int)(key >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = ((byte)(int)(key << i * 8 >>> 56));
      }
      
      SecretKey specKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(2, specKey, new IvParameterSpec(ivBytes));
      
      // The index must be within both arrays or an ArrayIndexOutOfBoundsException is thrown; the
      // ciphertext is Base64-decoded, decrypted and read as UTF-8.
      decryptedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[index])), StandardCharsets.UTF_8);
    }
    
    return decryptedStrings4[index];
  }
  
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    try
    {
      // The static method found here is adapted to the requested call type with asType, which
      // fails if its descriptor cannot be converted.
      return new MutableCallSite(lookup.findStatic(LongToken.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderB4.descramble("", (byte)124, 68), LongToken.class.getClassLoader()))
          .asType(type));
    }
    catch (Exception e)
    {
      // The message carries the requested name and type so a failed link can be traced to its
      // call.
      throw new RuntimeException(StringDecoderA.reveal("", (byte)124, 69) + name + StringDecoderA2.unmask("", (byte)124, 65) + type.toString(), e);
    }
  }
  
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // The cast is erased, so the original throwable is thrown as is; the RuntimeException return
    // type only lets callers write throw.
    throw (T) thrown;
  }
  
  private static String readErrorText(int index, long key)
  {
    // Slot 0 belongs to this method alone; the link is built once and reused.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // A failed link is cached too, so every later call rethrows the same error instead of
        // retrying.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs an exact (int, long) String shape, so changing a parameter type here
      // throws WrongMethodTypeException.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Slot 1 holds the bootstrap handle shared by all four text methods.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LongToken.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective failures become LinkageErrors so they fit the cached error field.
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
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType stringSiteType()
  {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }
  
  private static String nameText(int index, long key)
  {
    // Same scheme as readErrorText, with slot 2 for the name text.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
  
  private static String prefixText(int index, long key)
  {
    // Same scheme, with slot 3 for the prefix text.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
  
  private static String suffixText(int index, long key)
  {
    // Same scheme, with slot 4 for the suffix text.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
  
  // Lazily linked call sites, cached per slot together with any linkage failure
  private static final class Linkage
  {
    /**
     * Five slots: 0 read error, 1 bootstrap handle, 2 name, 3 prefix, 4 suffix.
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
      // compareAndSet lets the first writer win; a losing thread returns the winner's entry, so
      // all threads share one site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      if (error != null) {
        // A cached failure is rethrown on every use.
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType, so the site's target must match it exactly.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors pass through unchanged; anything else is wrapped in BootstrapMethodError.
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
        // The bootstrap must take at least two parameters with Lookup first; its result is passed
        // through an identity handle of the class in arguments[2], which enforces that type.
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
      // A LinkageError cause is returned as is; otherwise the mapped type starts as
      // IncompatibleClassChangeError and a more specific match replaces it.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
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
      // The cause is the original cause when present, else the reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  }
}
