/*
 * Models an NBT tag that carries only a name: `getName` falls back to a looked-up default when the
 * name is null, `write` and `getId` always throw with a message built around the name, and the
 * flag and `equals` answers are fixed by static ints. Every text comes from a `linkSiteN` helper.
 * On first use each helper links a `MutableCallSite` through `bootstrap`, caches it in one slot of
 * `CallSiteLinkage.cells`, and invokes its target with an index and a long key. That target ends
 * in `a`, which decrypts the Base64 entry at that index and memoizes the plaintext in
 * `decodedCache`. The static initializer must allocate both arrays and run `decodeStrings` before
 * any helper is called.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ActionTextDecoder;

import java.io.DataOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class UnknownTag extends NbtTag {

  /**
   * This field and `labelKeyB` are XORed in `getLabel` to form the long handed to `linkSite3`;
   * every `...KeyA`/`...KeyB` pair combines the same way, while single `...Key` fields are passed
   * as they are.
   */
  private static long labelKeyA;
  private static int encodedSize;
  private static long tagNameKey;
  private static int labelIndex;
  private static int suffixPrefixIndex;
  private static long decryptKey;
  private static int flagR;
  private static long idSuffixKeyB;
  private static int cacheSize;
  private static int flagS;
  private static long writePrefixKeyA;
  private static int equalsResult;
  private static int idPrefixIndex;
  private static int writeSuffixIndex;
  private static long defaultNameKeyB;
  /**
   * Base64 ciphertexts indexed by the int that reaches `a`; it is sized by `encodedSize` and
   * filled by `decodeStrings`.
   */
  private static String[] encodedValues;
  private static int idSuffixIndex;
  private static long suffixPrefixKey;
  private static long writePrefixKeyB;
  private static long labelKeyB;
  private static int defaultNameIndex;
  /**
   * Plaintext memo parallel to `encodedValues`; a null slot means not yet decrypted. Its length
   * must exceed every index passed to `a`, or the lookup throws `ArrayIndexOutOfBoundsException`.
   */
  private static String[] decodedCache;
  private static long defaultNameKeyA;
  private static long idPrefixKeyB;
  private static long idPrefixKeyA;
  private static long writeSuffixKey;
  private static int tagNameIndex;
  private static int suffixCloseChar;
  /**
   * Shifting zero by any distance gives zero, so this index is 0, and the static block never
   * reassigns it.
   */
  private static int writePrefixIndex = 0 >>> 104 | 0 << ~104 + 1;
  private static long idSuffixKeyA;

  // String indices and decryption keys for the linked call sites, written in scrambled form
  static {
    // `Long.reverse` mirrors the bit order, so the key in use differs from the literal written
    // here; the same three literals recur for every key field below.
    writePrefixKeyA = Long.reverse(2658281369013158897L);
    writePrefixKeyB = Long.reverse(2449958197289549824L);
    // Java masks an int shift distance to its low five bits, so `x >>> n | x << ~n + 1` rotates
    // right by `n & 31`. Here 52 becomes 20, and 2^20 rotated right by 20 gives index 1.
    writeSuffixIndex = (1048576 >>> 52 | 1048576 << ~52 + 1) & ~0;
    writeSuffixKey = Long.reverse(496553547875320817L);
    // 206 & 31 = 14, and 32768 (2^15) rotated right by 14 gives index 2.
    defaultNameIndex = (32768 >>> 206 | 32768 << -206) & ~0;
    defaultNameKeyA = Long.reverse(2658281369013158897L);
    defaultNameKeyB = Long.reverse(2449958197289549824L);
    // -1073741824 has only bits 31 and 30 set, and reversing them lands on bits 0 and 1, giving
    // index 3.
    suffixPrefixIndex = Integer.reverse(-1073741824);
    suffixPrefixKey = Long.reverse(496553547875320817L);
    // 69632 is 2^16 + 2^12, and rotating right by 107 & 31 = 11 gives 2^5 + 2^1 = 34, which
    // `getSuffix` appends as one char.
    suffixCloseChar = (69632 >>> 107 | 69632 << ~107 + 1) & ~0;
    // 2^29 reversed lands on bit 2, giving index 4.
    labelIndex = Integer.reverse(536870912);
    labelKeyA = Long.reverse(2658281369013158897L);
    labelKeyB = Long.reverse(2449958197289549824L);
    // Bits 31 and 29 reverse to bits 0 and 2, giving index 5.
    idPrefixIndex = Integer.reverse(-1610612736);
    idPrefixKeyA = Long.reverse(2658281369013158897L);
    idPrefixKeyB = Long.reverse(2449958197289549824L);
    // 2^25 + 2^24 rotated right by 247 & 31 = 23 gives 2^2 + 2^1 = 6.
    idSuffixIndex = 50331648 >>> 247 | 50331648 << ~247 + 1;
    idSuffixKeyA = Long.reverse(2658281369013158897L);
    idSuffixKeyB = Long.reverse(2449958197289549824L);
    // 56 is 0b111000, and a rotate right by 99 & 31 = 3 gives index 7, so the eight indices 0 to 7
    // are each used once.
    tagNameIndex = (56 >>> 99 | 56 << -99) & ~0;
    tagNameKey = Long.reverse(496553547875320817L);
    // Reversing `MIN_VALUE` moves its only bit to bit 0, giving 1, so both flags read true;
    // `equalsResult` reverses 0 and stays 0.
    flagR = Integer.reverse(Integer.MIN_VALUE);
    flagS = Integer.reverse(Integer.MIN_VALUE);
    equalsResult = Integer.reverse(0);
    // 2^28 reverses to bit 3, so the cache holds 8 entries. `encodedSize` rotates 2^31 right by 92
    // & 31 = 28, also giving 8, which matches indices 0 to 7.
    cacheSize = Integer.reverse(268435456);
    encodedSize = (Integer.MIN_VALUE >>> 92 | Integer.MIN_VALUE << ~92 + 1) & ~0;
    decodedCache = new String[cacheSize];
    encodedValues = new String[encodedSize];
    // Must run after both arrays exist, because it writes into `encodedValues`.
    decodeStrings();
  }

  // Decrypts and caches the string at the given index; the bootstrap method finds it by name
  private static String a(int encodedOffset, long seedB)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The site key is XORed with two constants, and the resulting 64 bits become the DES key.
    long key = seedB ^ (0x44L) ^ (0x57f601d23d7b7808L);
    // Decrypts only on the first request per index; later calls return the cached string without
    // touching the cipher.
    if (decodedCache[encodedOffset] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory =
            javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Any failure to obtain the cipher or key factory is rethrown unchecked, so callers see a
        // `RuntimeException` instead of the declared checked exceptions.
        throw new RuntimeException(ArrayTextDecoder.E("", (byte) 97, 69));
      }
      final byte[] keyBytes = new byte[8];
      // Splits the key big-endian: byte 0 is bits 63 to 56. For n = 1, `key << 8 >>> 56` isolates
      // bits 55 to 48, and so on through n = 7.
      keyBytes[0] = (byte) (key >>> 56 & 0xff);
      for (int n = 1; n < 8; n++) {
        keyBytes[n] = (byte) (key << n * 8 >>> 56 & 0xff);
      }
      // Decrypts with an all-zero eight-byte IV; `DESKeySpec` reads the eight bytes built above.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // Base64-decodes, decrypts and reads the result as UTF-8, then stores it in the slot checked
      // above.
      decodedCache[encodedOffset] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encodedValues[encodedOffset])),
              StandardCharsets.UTF_8);
    }
    return decodedCache[encodedOffset];
  }

  private static void decodeStrings() {
    try {
      decryptKey = -8088033285282191580L;
      // Derives the seed the same way `a` derives its key, then builds big-endian key bytes with
      // the same loop.
      final long seedB = decryptKey ^ (0x57f601d23d7b7808L);
      Cipher cipher =
          javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory =
          javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seedB >>> 56 & 0xff);
      for (int n = 1; n < 8; n++) {
        keyBytes[n] = (byte) (seedB << n * 8 >>> 56 & 0xff);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

      // `i` only takes 0, so `case 0` supplies the eight entries at indices 0 to 7 that `a` reads.
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0: {
            encodedValues[0] = ButtonStrings.D("", (byte) 0x0c, 0x44);
            encodedValues[1] = ButtonStrings.A("", (byte) 0x0c, 0x41);
            encodedValues[2] = StringDecoderA.B("", (byte) 0x0c, 0x42);
            encodedValues[3] = StringDecoderD.D("", (byte) 0x0c, 0x44);
            encodedValues[4] = ActionTextDecoder.F("", (byte) 0x0c, 0x46);
            encodedValues[5] = CipherErrorTextDecoder.D("", (byte) 0x0c, 0x44);
            encodedValues[6] = LookupStrings.D("", (byte) 0x0c, 0x44);
            encodedValues[7] = CipherStringsD.C("", (byte) 0x0c, 0x43);
            break;
          }
          case 1: {
            encodedValues[0] = StringDecoderC.A("", (byte) 0x0c, 0x41);
            encodedValues[1] = StringDecoderB.E("", (byte) 0x0c, 0x45);
            encodedValues[2] = MessageStrings.C("", (byte) 0x0c, 0x43);
            encodedValues[3] = ChunkStringDecoder.A("", (byte) 0x0c, 0x41);
            encodedValues[4] = LookupStrings.D("", (byte) 0x0c, 0x44);
            encodedValues[5] = ActionTextDecoder.A("", (byte) 0x0c, 0x41);
            encodedValues[6] = LookupStrings.D("", (byte) 0x0c, 0x44);
            encodedValues[7] = StringDecoder01.F("", (byte) 0x0c, 0x46);
            break;
          }
          case 2: {
            encodedValues[0] = StringDecoder12.B("", (byte) 0x0c, 0x42);
            break;
          }
          case 4: {
            encodedValues[0] = CipherErrorTextDecoder.C("", (byte) 0x0c, 0x43);
            break;
          }
          default:
            break;
        }
      }
    } catch (Throwable problem) {
      // Runs inside static initialization, so a non-`Error` escaping here surfaces as
      // `ExceptionInInitializerError` and the class cannot be used afterwards.
      throw rethrow(problem);
    }
  }

  /**
   * Generic sneaky throw: callers let `T` be inferred as an unchecked type, so a checked exception
   * leaves without a `throws` clause. The return type lets callers write `throw rethrow(...)`.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Called by `CallSiteLinkage.link` with a lookup, a name and the site type. It finds a static
   * method of this class whose descriptor comes from `BlockStringDecoder` and adapts it with
   * `asType` to the requested type. Any failure becomes a `RuntimeException` whose message
   * includes the name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
          lookup.findStatic(UnknownTag.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType
                  .fromMethodDescriptorString(BlockStringDecoder.A("", (byte) 0x68, 0x41),
                      UnknownTag.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LookupStrings.B("", (byte) 0x68, 0x42) + name
          + CipherStringsD.F("", (byte) 0x68, 0x46) + type.toString(), e);
    }
  }

  /**
   * Set once by the constructor and may be null; `getName` handles the null case.
   */
  public final String name;

  public UnknownTag(String key) {
    this.name = key;
  }

  public String getName() {
    // With a null name, the text at index 2 is returned instead, so callers never receive null
    // from the fallback path.
    return name == null ? linkSite0(defaultNameIndex, defaultNameKeyA ^ defaultNameKeyB)
        : name;
  }

  @Override
  public String getKeyName() {
    return getName();
  }

  public String getLabel() {
    // Fetches the text at index 4 via call-site slot 4.
    return linkSite3(labelIndex, labelKeyA ^ labelKeyB);
  }

  @Override
  public String getTagName() {
    // Fetches the text at index 7, passing `tagNameKey` unmixed.
    return linkSite4(tagNameIndex, tagNameKey);
  }

  @Override
  public void write(DataOutputStream dos) {
    // Never writes to `dos`; it always throws, with the name wrapped between the texts at indices
    // 0 and 1.
    throw new RuntimeException(linkSite1(writePrefixIndex, writePrefixKeyA ^ writePrefixKeyB)
        + getName() + linkSite2(writeSuffixIndex, writeSuffixKey));
  }

  @Override
  public int getId() {
    // Throws `Error`, not `RuntimeException`, so a `catch (Exception)` around `getId` will not
    // stop it.
    throw new Error(linkSite5(idPrefixIndex, idPrefixKeyA ^ idPrefixKeyB) + getName()
        + linkSite6(idSuffixIndex, idSuffixKeyA ^ idSuffixKeyB));
  }

  @Override
  public boolean hasFlagR() {
    return flagR != 0;
  }

  @Override
  public boolean hasFlagS() {
    return flagS != 0;
  }

  @Override
  public String getSuffix() {
    // Joins the text at index 3, the name (or its fallback), and char 34.
    return linkSite7(suffixPrefixIndex, suffixPrefixKey) + getName()
        + (char) suffixCloseChar;
  }

  @Override
  public boolean equals(Object o) {
    // `equalsResult` is 0 after static init, so this returns false for every argument, including
    // the instance itself.
    return equalsResult != 0;
  }

  /**
   * Holds either a linked value or the `LinkageError` from linking it, one per slot. Slot 1 caches
   * the bootstrap handle, and slots 0 and 2 to 8 cache the call sites of `linkSite0` to
   * `linkSite7`.
   */
  private static final class CallSiteLinkage {
    private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>
        cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    private final Object value;
    private final LinkageError error;

    private CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    private static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      // The first `compareAndSet` wins; a losing thread discards its own result and returns the
      // stored one, so each slot is set once and every thread sees the same outcome.
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    private Object get() {
      // A stored failure is rethrown on every call, so a slot that failed to link fails the same
      // way each time without retrying.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes `bootstrap` with (lookup, name, type). It rejects a result that is not a `CallSite`
     * or whose target type differs from `args[2]`; `Error`s pass through and anything else becomes
     * `BootstrapMethodError`.
     */
    private static Object link(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (Error problem) {
        throw problem;
      } catch (Throwable problem) {
        throw new java.lang.BootstrapMethodError(problem);
      }
    }

    private static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires at least two parameters with a `Lookup` first, then converts the bootstrap
        // result to the class in `args[2]` through an identity handle.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error problem) {
        throw problem;
      } catch (Throwable problem) {
        throw new java.lang.BootstrapMethodError(problem);
      }
    }

    /**
     * Maps a reflective exception to the matching `LinkageError`. The checks run in order, with
     * `IncompatibleClassChangeError` as the default. For example, a `NoSuchMethodException`
     * without a cause becomes a `NoSuchMethodError` whose cause is that exception.
     */
    private static LinkageError failure(ReflectiveOperationException problem) {
      // An existing `LinkageError` cause is returned as it is, without wrapping.
      if (problem.getCause() instanceof LinkageError) {
        return (LinkageError) problem.getCause();
      }
      LinkageError replacement = new IncompatibleClassChangeError(problem.getMessage());
      if (problem instanceof IllegalAccessException) {
        replacement = new IllegalAccessError(problem.getMessage());
      }
      if (problem instanceof NoSuchMethodException) {
        replacement = new NoSuchMethodError(problem.getMessage());
      }
      if (problem instanceof NoSuchFieldException) {
        replacement = new NoSuchFieldError(problem.getMessage());
      }
      replacement.initCause(problem.getCause() == null ? problem : problem.getCause());
      return replacement;
    }

    /**
     * Same sneaky throw as `rethrow`, used by the `linkSite` helpers.
     */
    private static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
      throw (T) problem;
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to the bootstrap method, or the error from finding it, for all
    // eight sites.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(UnknownTag.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException problem) {
        // Reflective failures are converted before storing, so `get()` always throws a
        // `LinkageError`.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(problem));
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(1, null, problem);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the parameters `bootstrap` declares, (`Lookup`, `String`, `MethodType`) returning
    // `Object`.
    Class<?>[] args = new Class[3];
    args[0] = MethodHandles.Lookup.class;
    args[1] = String.class;
    args[2] = MethodType.class;
    return MethodType.methodType(Object.class, args);
  }

  private static MethodType siteType() {
    // (int, long) returning `String`, the same shape as `a`; `link` rejects any site whose target
    // type differs.
    Class<?>[] args = new Class[2];
    args[0] = int.class;
    args[1] = long.class;
    return MethodType.methodType(String.class, args);
  }

  /**
   * Links slot 0 on first use, then invokes the site target. `invokeExact` needs exactly (int,
   * long) to `String`, which the cast and `siteType` ensure. Any throwable is rethrown unchanged.
   */
  private static String linkSite0(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(0, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern as `linkSite0`, cached in slot 2.
   */
  private static String linkSite1(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(2, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern, cached in slot 3.
   */
  private static String linkSite2(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(3, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern, cached in slot 4.
   */
  private static String linkSite3(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(4, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern, cached in slot 5.
   */
  private static String linkSite4(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(5, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern, cached in slot 6.
   */
  private static String linkSite5(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(6, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern, cached in slot 7.
   */
  private static String linkSite6(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(7, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

  /**
   * Same pattern, cached in slot 8, the last of the nine slots.
   */
  private static String linkSite7(int depth, long value) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8,
            CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError problem) {
        linked = CallSiteLinkage.keep(8, null, problem);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(depth, value);
    } catch (Throwable problem) {
      throw CallSiteLinkage.<RuntimeException>pass(problem);
    }
  }

}
