/*
 * Maps packet ids to packet factories and packet classes to ids, so one side can look up the id
 * for a class and the other can build a fresh packet from an id received. A duplicate id or class
 * at registration, and an unknown id or class at lookup, each end in an exception. The text of
 * those messages and of toString comes from a string table: the static initializer fills
 * encryptedStrings, and each message helper links a MutableCallSite once through bootstrap to
 * method a, which DES-decrypts one entry and caches it. Linkage keeps each linked site, or the
 * error from linking it, in one of eleven atomic cells. serverSide only chooses which label
 * toString returns.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketRegistry {
  /**
   * Cache of decrypted entries, indexed like encryptedStrings; a null slot means not yet
   * decrypted.
   */
  static String[] decryptedStrings;
  static String[] encryptedStrings;
  static int decryptedCount;
  static int encryptedCount;

  /**
   * Set inside initStrings and XORed with a fixed constant there to form the table key.
   */
  static long cipherKeySeed;

  static long duplicateClassSuffixKey;
  static long clientLabelKey;
  static int serverLabelIndex;
  static int duplicateClassPrefixIndex;
  static long serverLabelKey;
  /**
   * A rotation of 0 is still 0, so this index is 0; these three fields are set at declaration,
   * before the static block runs.
   */
  static int unknownIdPrefixIndex = (0 >>> 0 | 0 << -0) & ~0;
  static long unknownIdPrefixKey = Long.reverse(1007249379327519846L);
  static long duplicateClassPrefixMask;
  static int duplicateIdPrefixIndex;
  static int unknownIdSuffixIndex;
  static long duplicateIdPrefixKey;
  static long unknownIdPrefixMask = Long.reverse(576460752303423488L);
  static long duplicateClassPrefixKey;
  static int clientLabelMask;
  static long duplicateIdSuffixKey;
  static long duplicateClassSuffixMask;
  static int missingClassSuffixMask;
  static int duplicateIdSuffixIndex;
  static long missingClassPrefixMask;
  static int duplicateClassSuffixIndex;
  static long missingClassSuffixKey;
  static long unknownIdSuffixKey;
  static long duplicateIdPrefixMask;
  static int missingClassSuffixIndex;
  static int unknownIdSuffixMask;
  static int clientLabelIndex;
  static int missingClassPrefixIndex;
  static long missingClassPrefixKey;

  /**
   * Keyed by packet id; each supplier is called again for every createPacket, so it should return
   * a new instance each time.
   */
  final Map<Integer, Supplier<? extends ByteWriter>> supplierById = new HashMap<>();
  /**
   * Reverse of supplierById, filled by the same register call, so both maps stay in step while no
   * exception is thrown.
   */
  final Map<Class<?>, Integer> idByClass;
  final boolean serverSide;

  static {
    // The index and key fields below are passed to the message helpers, some first combined by XOR
    // or AND with a matching mask field.
    unknownIdSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
    // The pattern x >>> n | x << -n is a right rotation by n mod 32, so 142 rotates by 14; an
    // all-ones value like -1 stays -1.
    unknownIdSuffixMask = (-1 >>> 142 | -1 << -142) & ~0;
    unknownIdSuffixKey = Long.reverse(430788627024096358L);
    missingClassPrefixIndex = Integer.reverse(1073741824);
    missingClassPrefixKey = Long.reverse(1007249379327519846L);
    missingClassPrefixMask = Long.reverse(576460752303423488L);
    missingClassSuffixIndex = Integer.reverse(-1073741824);
    missingClassSuffixMask = Integer.reverse(-1);
    missingClassSuffixKey = Long.reverse(430788627024096358L);
    duplicateIdPrefixIndex = (4096 >>> 74 | 4096 << -74) & ~0;
    duplicateIdPrefixKey = Long.reverse(1007249379327519846L);
    duplicateIdPrefixMask = Long.reverse(576460752303423488L);
    // ~78 + 1 equals -78, so this is the same rotation form as the lines using -n.
    duplicateIdSuffixIndex = 81920 >>> 78 | 81920 << ~78 + 1;
    duplicateIdSuffixKey = Long.reverse(430788627024096358L);
    duplicateClassPrefixIndex = Integer.reverse(1610612736);
    duplicateClassPrefixKey = Long.reverse(1007249379327519846L);
    duplicateClassPrefixMask = Long.reverse(576460752303423488L);
    duplicateClassSuffixIndex = 7340032 >>> 244 | 7340032 << ~244 + 1;
    duplicateClassSuffixKey = Long.reverse(1007249379327519846L);
    duplicateClassSuffixMask = Long.reverse(576460752303423488L);
    serverLabelIndex = Integer.reverse(268435456);
    serverLabelKey = Long.reverse(430788627024096358L);
    clientLabelIndex = (-1879048192 >>> 252 | -1879048192 << -252) & ~0;
    clientLabelMask = (-1 >>> 209 | -1 << -209) & ~0;
    clientLabelKey = Long.reverse(430788627024096358L);
    // Both arrays get the same length, so each index into encryptedStrings has a matching cache
    // slot.
    decryptedCount = Integer.reverse(1342177280);
    encryptedCount = Integer.reverse(1342177280);
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // Must run after both arrays exist, since it writes into encryptedStrings.
    initStrings();
  }

  static void initStrings() {
    try {
      cipherKeySeed = 7364846584257732528L;
      // The key long is split below into eight bytes, most significant first, to form the DES key.
      long key = cipherKeySeed ^ 0x95e0d57a27363bb6L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by 8*i and then right by 56 isolates byte i; for i = 1 that is bits 55 to
        // 48.
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With count fixed at 1 the loop body runs once, so only case 0 fills entries; the other
      // cases are reached only if count is raised.
      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0:
            encryptedStrings[0] = TextDecoder.decodeString("", (byte) 110, 69);
            encryptedStrings[1] = Decoder2.decodeText("", (byte) 110, 65);
            encryptedStrings[2] = LiteralDecoder.decodeString("", (byte) 110, 69);
            encryptedStrings[3] = ConstantDecoder.decodeConstant("", (byte) 110, 70);
            encryptedStrings[4] = ValueDecoder.decodeValue("", (byte) 110, 66);
            encryptedStrings[5] = MessageDecoder.decodeConstant("", (byte) 110, 70);
            encryptedStrings[6] = SymbolDecoder.decodeConstant("", (byte) 110, 70);
            encryptedStrings[7] = Decoder2.decodeText("", (byte) 110, 65);
            encryptedStrings[8] = LabelDecoder.decodeLiteral("", (byte) 110, 67);
            encryptedStrings[9] = NameDecoder.decodeEntry("", (byte) 110, 68);
            break;
          case 1:
            encryptedStrings[0] = ValueDecoder.decodeLiteral("", (byte) 110, 67);
            encryptedStrings[1] = TokenDecoder.decodeText("", (byte) 110, 65);
            encryptedStrings[2] = ConstantDecoder.decodeString("", (byte) 110, 69);
            encryptedStrings[3] = PhraseDecoder.decodeLiteral("", (byte) 110, 67);
            encryptedStrings[4] = WordDecoder.decodeValue("", (byte) 110, 66);
            encryptedStrings[5] = Decoder2.decodeString("", (byte) 110, 69);
            encryptedStrings[6] = EntryDecoder.decodeEntry("", (byte) 110, 68);
            encryptedStrings[7] = FieldDecoder.decodeString("", (byte) 110, 69);
            encryptedStrings[8] = TextDecoder.decodeLiteral("", (byte) 110, 67);
            encryptedStrings[9] = LiteralDecoder.decodeValue("", (byte) 110, 66);
            break;
          case 2:
            encryptedStrings[0] = StringDecoder7.decodeEntry("", (byte) 110, 68);
            break;
          case 4:
            encryptedStrings[0] = Decoder2.decodeConstant("", (byte) 110, 70);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchecked, so class initialization fails with that cause.
      throw rethrow(thrown);
    }
  }

  PacketRegistry(boolean serverSide) {
    this.idByClass = new HashMap<>();
    this.serverSide = serverSide;
  }

  /**
   * Used when sending: the class must have gone through register, or this throws with the class
   * named in the message.
   */
  public int getId(Class<? extends ByteWriter> clazz) {
    Integer id = this.idByClass.get(clazz);
    if (id == null) {
      throw new BadPacketException(missingClassPrefix(missingClassPrefixIndex, missingClassPrefixKey ^ missingClassPrefixMask)
          + clazz + missingClassSuffix(missingClassSuffixIndex & missingClassSuffixMask, missingClassSuffixKey));
    }
    // Unboxes the stored Integer; the null case has already thrown above.
    return id;
  }

  /**
   * Takes the id, the factory and the class together, so both maps are filled in one call.
   */
  final <T extends ByteWriter> void register(final int id, final Supplier<T> creator, final Class<T> clazz) {
    // The check relies on put's return value, so when it throws the new creator has already
    // replaced the old one and idByClass is left unchanged.
    if (this.supplierById.put(id, creator) != null)
      throw new IllegalArgumentException(duplicateIdPrefix(duplicateIdPrefixIndex, duplicateIdPrefixKey ^ duplicateIdPrefixMask)
          + id + duplicateIdSuffix(duplicateIdSuffixIndex, duplicateIdSuffixKey));
    // Reached only for a new id; a repeated class throws here, after supplierById already holds
    // the new id.
    if (this.idByClass.put(clazz, id) != null)
      throw new IllegalArgumentException(duplicateClassPrefix(duplicateClassPrefixIndex, duplicateClassPrefixKey ^ duplicateClassPrefixMask)
          + clazz + duplicateClassSuffix(duplicateClassSuffixIndex, duplicateClassSuffixKey ^ duplicateClassSuffixMask));
  }

  // Bootstrap that links a call site to the string decryption method "a".
  static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Resolves the static decrypt method by name and descriptor, then asType adapts it to the
      // requested call type before wrapping it in a MutableCallSite.
      return new MutableCallSite(lookup.findStatic(PacketRegistry.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeLiteral("",
              (byte) 9, 67), PacketRegistry.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure is reported with the requested name and type in the
      // message, keeping the original exception as cause.
      throw new RuntimeException(FieldDecoder.decodeConstant("",
          (byte) 9, 70) + name + SegmentDecoder.decodeValue("", (byte) 9, 66) + type.toString(),
          e);
    }
  }

  /**
   * Used when receiving: turns an id read from the wire into a new packet instance.
   */
  public ByteWriter createPacket(final int id) {
    final Supplier<? extends ByteWriter> creator = this.supplierById.get(id);
    if (creator != null)
      return creator.get();
    // An id with no registered creator is reported with the id in the message.
    throw new BadPacketException(unknownIdPrefix(unknownIdPrefixIndex, unknownIdPrefixKey ^ unknownIdPrefixMask)
        + id + unknownIdSuffix(unknownIdSuffixIndex & unknownIdSuffixMask, unknownIdSuffixKey));
  }

  @Override
  public String toString() {
    // Only the serverSide flag decides which label is returned.
    return this.serverSide ? serverLabel(serverLabelIndex, serverLabelKey) : clientLabel(clientLabelIndex & clientLabelMask, clientLabelKey);
  }

  // Decrypts the string at the given index once and caches it; resolved by name from the bootstrap.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with 0x10 and the same constant used in initStrings before deriving
    // the DES key bytes.
    long derivedKey = key ^ 0x10L ^ 0x95e0d57a27363bb6L;
    // Decryption happens only for an empty slot; later calls return the cached text whatever key
    // they pass. Without locking, two threads may both decrypt and the later write stays.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
            StandardCharsets.UTF_8));
      } catch (final Exception e) {
        // A failure to obtain the cipher or key factory is rethrown as an unchecked
        // RuntimeException.
        throw new RuntimeException(SymbolDecoder.decodeValue("",
            (byte) 72, 66));
      }
      final byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (derivedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
      }
      // DES in decrypt mode with an all-zero eight-byte IV.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as UTF-8.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so checked throwables pass through
    // without being declared; the RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }

  /**
   * Cell 0 holds this helper's call site; the first call links it and later calls reuse it.
   */
  private static String serverLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Links through the bootstrap handle in cell 1 with a lookup, a name and the (int, long)
        // String type.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        // A link failure is stored too, so every later call rethrows the same error instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs exactly (int, long) returning String; the String cast and the argument
      // types here match decryptType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the handle to the static method found with bootstrapType, shared by every helper
   * that links a call site.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(PacketRegistry.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError before being
        // stored.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches bootstrap's signature: a Lookup, a name and a MethodType, returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Matches method a's parameters and the type every helper passes to invokeExact.
   */
  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 2 holds this helper's call site; otherwise it works like serverLabel.
   */
  private static String clientLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  /**
   * Cell 3; supplies the text placed before the class name when getId finds no id.
   */
  private static String missingClassPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  /**
   * Cell 4; supplies the text placed after the class name in getId's message.
   */
  private static String missingClassSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  /**
   * Cell 5; text before the id when register sees a repeated id.
   */
  private static String duplicateIdPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6; text after the id in the repeated-id message.
   */
  private static String duplicateIdSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 7; text before the class in the repeated-class message.
   */
  private static String duplicateClassPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 8; text after the class in the repeated-class message.
   */
  private static String duplicateClassSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 9; text before the id when createPacket finds no creator.
   */
  private static String unknownIdPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 10; text after the id in createPacket's message.
   */
  private static String unknownIdSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily linked call sites and handles, one cell per site.
  private static final class Linkage {
    /**
     * Eleven slots: index 1 holds the bootstrap handle and indices 0 and 2 to 10 each hold one
     * helper's call site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    /**
     * Exactly one of value and error is meant to be set; get reports the error if present.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet against null lets only the first result be stored; returning the stored cell
      // makes threads that lose a race use the winner's result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // Rethrows the stored error on every call, so a failed link never retries.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the name and the type, in that order; arguments[2] is the
        // requested MethodType.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The linked target must have exactly the requested type, or it is rejected.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two parameters with a Lookup first, else fails before calling the
        // bootstrap.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passes the bootstrap result through an identity handle for the class in arguments[2], so
        // a result of the wrong type fails and comes out as BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as is.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Starts from IncompatibleClassChangeError and replaces it by type; a NoSuchMethodException
      // becomes NoSuchMethodError with the same message.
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
      // The cause is the original exception's cause, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Same unchecked rethrow as the outer rethrow, used by the helpers to pass failures from
      // invokeExact.
      throw (T) thrown;
    }
  }
}
