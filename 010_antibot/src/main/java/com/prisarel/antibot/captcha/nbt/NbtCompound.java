/*
 * Holds an ordered list of named tags as one compound value: it reads them from a stream until a
 * tag reports itself as a compound, writes each entry followed by an end byte, and renders the
 * entries as indented text. Equality looks up each name in the other compound in both directions,
 * and hashing XORs the entry hashes, so entry order never affects either. Every display string
 * comes from a private accessor that links a call site once, keeps it in a LinkageCell slot, and
 * calls method a, which decrypts and caches one slot of a static string table. The static
 * initializer must set the index and key fields and allocate both tables before initTables fills
 * them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoder02;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoder15;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtCompound extends CaptchaPacket2 implements Iterable<NamedTag> {

  private static int formatIndex;
  private static int indentArgSlot;
  private static int nameIndex;
  private static int encodedCount;
  private static int indentMask;
  private static long missingPrefixKey;
  private static int typeId;
  private static int foreignFlag;
  private static int missingFlag;
  private static int matchFlag;
  private static int extraFlag;
  private static int missingPrefixMask;
  /**
   * Keeps insertion order and is not checked for duplicate names, so findTag and equals see only
   * the first entry with a given name.
   */
  final List<NamedTag> entries;
  private static long separatorKeyMask;
  private static int missingPrefixIndex;
  private static long missingSuffixKeyMask;
  private static int nameArgSlot;
  private static long missingSuffixKey;
  private static int sameFlag;
  private static int nameMask;
  private static int hashSeed;
  private static long cipherKey;
  private static int separatorIndex;
  private static int formatArgCount;
  private static int missingSuffixIndex;
  private static long nameKey;
  private static int indentIndex;
  /**
   * Both shifted operands are 0, so this is the byte 0 that skipTags and readMatching stop on.
   */
  private static int endMarker = 0 >>> 183 | 0 << ~183 + 1;
  private static String[] decodedStrings;
  private static int writableFlag;
  private static long formatKey;
  private static int typeNameIndex;
  private static String[] encodedStrings;
  private static long typeNameKey;
  private static int decodedCount;
  private static long indentKey;
  private static long separatorKey;
  private static int formatMask;

  static {
    // Shift distances are taken mod 32, so the indices work out to distinct values: rotating 16384
    // by 14 gives formatIndex 1, rotating 16 by 3 gives indentIndex 2, rotating 40 by 3 gives
    // missingPrefixIndex 5, and separatorIndex is Integer.reverse(0) = 0.
    separatorIndex = Integer.reverse(0);
    separatorKey = Long.reverse(3637870377623141363L);
    separatorKeyMask = Long.reverse(4467570830351532032L);
    formatIndex = (16384 >>> 142 | 16384 << -142) & ~0;
    formatMask = (-1 >>> 195 | -1 << -195) & ~0;
    formatKey = Long.reverse(899681804181879795L);
    formatArgCount = Integer.reverse(1073741824);
    indentArgSlot = 0 >>> 46 | 0 << -46;
    nameArgSlot = Integer.reverse(Integer.MIN_VALUE);
    indentIndex = 16 >>> 195 | 16 << ~195 + 1;
    indentMask = (-1 >>> 215 | -1 << -215) & ~0;
    indentKey = Long.reverse(899681804181879795L);
    nameIndex = Integer.reverse(-1073741824);
    nameMask = Integer.reverse(-1);
    nameKey = Long.reverse(899681804181879795L);
    typeNameIndex = Integer.reverse(536870912);
    typeNameKey = Long.reverse(899681804181879795L);
    typeId = Integer.reverse(1342177280);
    writableFlag = Integer.reverse(Integer.MIN_VALUE);
    missingPrefixIndex = 40 >>> 35 | 40 << -35;
    missingPrefixMask = -1 >>> 190 | -1 << ~190 + 1;
    missingPrefixKey = Long.reverse(899681804181879795L);
    missingSuffixIndex = Integer.reverse(1610612736);
    missingSuffixKey = Long.reverse(3637870377623141363L);
    missingSuffixKeyMask = Long.reverse(4467570830351532032L);
    // Rotating 65536 by 16 gives 1, and matchFlag and writableFlag are Integer.reverse(MIN_VALUE)
    // = 1, while foreignFlag, missingFlag, extraFlag and hashSeed are all 0; equals and isWritable
    // return these flags compared with 0.
    sameFlag = 65536 >>> 112 | 65536 << -112;
    foreignFlag = Integer.reverse(0);
    missingFlag = 0 >>> 205 | 0 << ~205 + 1;
    extraFlag = Integer.reverse(0);
    matchFlag = Integer.reverse(Integer.MIN_VALUE);
    hashSeed = 0 >>> 14 | 0 << ~14 + 1;
    // 0x38000000 shifted right by 27 gives 7, and Integer.reverse(0xE0000000) is also 7, so both
    // tables have slots 0 to 6, one for each string accessor.
    decodedCount = 939524096 >>> 123 | 939524096 << -123;
    encodedCount = Integer.reverse(-536870912);
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    // Must run last, because it writes into encodedStrings, which is allocated just above.
    initTables();
  }

  public NbtCompound() {
    this.entries = new ArrayList();
  }

  /**
   * Copies the references into a new ArrayList, so later changes to the caller's list do not show
   * here; a null list throws NullPointerException.
   */
  public NbtCompound(List<? extends NamedTag> paramList) {
    this.entries = new ArrayList<NamedTag>(paramList);
  }

  /**
   * Reads entries until NamedTag.read returns a tag whose isCompound is true; that terminating tag
   * is dropped, and every other tag is cast to NamedTag, so a different Tag type would throw
   * ClassCastException.
   */
  public static CaptchaPacket2 readCompound(DataInputStream paramDataInputStream) {
    NbtCompound localNbtCompound = new NbtCompound();
    while (true) {
      Tag localTag = NamedTag.read(paramDataInputStream);
      if (localTag.isCompound()) {
        break;
      }
      localNbtCompound.add((NamedTag) localTag);
    }
    return localNbtCompound;
  }

  /**
   * Walks entries without building anything: it reads a type byte, skips the length-prefixed name,
   * then skips the payload for that type, until type 0. Any IOException, including end of stream,
   * ends the walk quietly wherever the stream happens to be.
   */
  static void skipTags(DataInputStream paramDataInputStream) {
    try {
      while (true) {
        byte b = paramDataInputStream.readByte();
        if (b == 0) {
          break;
        }
        CaptchaCode.skipLengthPrefixed(paramDataInputStream);
        skipField(b, paramDataInputStream);
      }
    } catch (IOException localIOException) {
    }
  }

  /**
   * Builds a dotted-style path for each entry (prefix, separator, name) and lets
   * NamedTag.readEntry decide whether to store it into paramMap. The same map is returned, filled
   * in place.
   */
  static Map<String, Tag> readMatching(
      DataInputStream paramDataInputStream,
      String paramString,
      Map<String, Tag> paramMap,
      Set<String> paramSet1,
      Set<String> paramSet2) {
    try {
      while (true) {
        byte b = paramDataInputStream.readByte();
        if (b == 0) {
          break;
        }
        CaptchaPacket2 localName = CaptchaCode.readTag(paramDataInputStream);
        String str =
            paramString
                + pathSeparator(separatorIndex, separatorKey ^ separatorKeyMask)
                + localName.asString();
        if (NamedTag.readEntry(paramDataInputStream, paramMap, paramSet1, paramSet2, b, str)) {
          // Once paramSet1 is empty after a stored entry, the loop stops, so the rest of this
          // compound is left unread in the stream.
          if (paramSet1.isEmpty()) {
            break;
          }
        } else {
          // Payloads that are not consumed are skipped so that the next readByte lands on the next
          // entry's type byte.
          skipField(b, paramDataInputStream);
        }
      }
    } catch (IOException localIOException) {
    }
    return paramMap;
  }

  public void add(NamedTag paramNamedTag) {
    this.entries.add(paramNamedTag);
  }

  /**
   * Always appends, even when the name already exists; the older entry keeps winning in findTag.
   */
  public void put(String paramString, CaptchaPacket2 paramCaptchaPacket2) {
    add(new NamedTag(paramString, paramCaptchaPacket2));
  }

  /**
   * Only CaptchaPacket2 payloads are accepted; this overload always throws Error.
   */
  @Override
  public void put(String paramString, Tag paramTag) {
    throw new Error();
  }

  public int size() {
    return this.entries.size();
  }

  public boolean hasNoTags() {
    return this.entries.isEmpty();
  }

  @Override
  public String toString() {
    return toSnbt();
  }

  @Override
  public int getType() {
    return typeId;
  }

  @Override
  public String getTypeName() {
    // Decrypted text from table slot 4 (Integer.reverse(0x20000000) = 4), linked through cell 0.
    return compoundTypeName(typeNameIndex, typeNameKey);
  }

  @Override
  public NbtCompound getTagType() {
    return this;
  }

  @Override
  public boolean isWritable() {
    // writableFlag is 1, so this returns true.
    return writableFlag != 0;
  }

  @Override
  public int hashCode() {
    // XOR makes the result independent of order. An empty compound hashes to hashSeed 0, and two
    // entries with equal hashes cancel: entries A and A give A ^ A = 0.
    int i = hashSeed;
    Iterator localIterator = this.entries.iterator();
    while (localIterator.hasNext()) {
      NamedTag localNamedTag = (NamedTag) localIterator.next();
      i ^= localNamedTag.hashCode();
    }
    return i;
  }

  @Override
  public boolean equals(Object paramObject) {
    // Returns true for the same instance and false for any non-NbtCompound, because sameFlag is 1
    // and foreignFlag is 0.
    if (paramObject == this) {
      return sameFlag != 0;
    }
    if (!(paramObject instanceof NbtCompound)) {
      return foreignFlag != 0;
    }
    NbtCompound localNbtCompound = (NbtCompound) paramObject;
    Iterator localIterator1 = this.entries.iterator();
    while (localIterator1.hasNext()) {
      NamedTag localNamedTag1 = (NamedTag) localIterator1.next();
      // findTag never returns null for an absent name, so a missing name compares the placeholder
      // against the payload instead of throwing.
      if (!localNbtCompound.findTag(localNamedTag1.getName()).equals(localNamedTag1.payload)) {
        return missingFlag != 0;
      }
    }
    // The reverse pass catches names that exist only in the other compound. Without it, {a} would
    // equal {a, b}.
    Iterator localIterator2 = localNbtCompound.entries.iterator();
    while (localIterator2.hasNext()) {
      NamedTag localNamedTag2 = (NamedTag) localIterator2.next();
      if (!findTag(localNamedTag2.getName()).equals(localNamedTag2.payload)) {
        return extraFlag != 0;
      }
    }
    return matchFlag != 0;
  }

  @Override
  public Tag findTag(String paramString) {
    Iterator localIterator = this.entries.iterator();
    while (localIterator.hasNext()) {
      Tag localTag = (Tag) localIterator.next();
      if (localTag.matchesName(paramString)) {
        return localTag.getTag();
      }
    }
    return new EncryptedText(
        missingTagPrefix(missingPrefixIndex & missingPrefixMask, missingPrefixKey)
            + paramString
            + missingTagSuffix(missingSuffixIndex, missingSuffixKey ^ missingSuffixKeyMask));
  }

  @Override
  public void write(DataOutputStream paramDataOutputStream) throws IOException {
    Iterator localIterator = this.entries.iterator();
    while (localIterator.hasNext()) {
      Tag localTag = (Tag) localIterator.next();
      localTag.write(paramDataOutputStream);
    }
    // Terminates the entry list for readers that stop on a 0 type byte.
    paramDataOutputStream.writeByte(endMarker);
  }

  @Override
  public Iterator<NamedTag> iterator() {
    return this.entries.iterator();
  }

  @Override
  public void appendTo(StringBuilder paramStringBuilder, String paramString) {
    paramStringBuilder.append(paramString);
    appendTo(paramStringBuilder);
    Iterator localIterator = this.entries.iterator();
    while (localIterator.hasNext()) {
      NamedTag localNamedTag = (NamedTag) localIterator.next();
      String format = entryFormat(formatIndex & formatMask, formatKey);
      Object[] args = new Object[formatArgCount];
      args[indentArgSlot] = paramString;
      args[nameArgSlot] = localNamedTag.getName();
      paramStringBuilder.append(String.format(format, args));
      // Each nested payload gets the current indent plus the slot 2 indent, so the indentation
      // grows by one step per nesting level.
      localNamedTag.payload.appendTo(
          paramStringBuilder, paramString + childIndent(indentIndex & indentMask, indentKey));
    }
  }

  public String getName() {
    // Table slot 3 (Integer.reverse(0xC0000000) = 3), linked through cell 7.
    return compoundName(nameIndex & nameMask, nameKey);
  }

  // Prepares the encrypted string table read by a(int, long).
  private static void initTables() {
    try {
      cipherKey = -3468575792492822964L;
      // The key is cipherKey XOR a constant, split into 8 bytes. Byte 0 is the top 8 bits, and
      // byte i is what remains after shifting left by i*8 and then right by 56, so
      // 0x0102030405060708 gives bytes 01 to 08.
      long l3 = cipherKey ^ 0x5bbf025a7e9dac2aL;
      Cipher localCipher =
          Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory localSecretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = (byte) ((int) (l3 >>> 56));
      for (int i = 1; i < 8; i++) {
        arrayOfByte[i] = (byte) (((int) (l3 << (i * 8) >>> 56)));
      }
      // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first 8 bytes of the array as the key.
      localCipher.init(
          2,
          localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)),
              new IvParameterSpec(new byte[8]));
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            {
              // Fills all seven encoded slots 0 to 6, each of which a decodes on its first
              // request.
              encodedStrings[0] = StringDecoder17.reveal("", (byte) 0x62, (int) 70);
              encodedStrings[1] = StringDecoderA.decipher("", (byte) 0x62, (int) 66);
              encodedStrings[2] = MessageDecoder.decipher("", (byte) 0x62, (int) 66);
              encodedStrings[3] = StringDecoderF2.decode("", (byte) 0x62, (int) 65);
              encodedStrings[4] = StringDecoder112.unscramble("", (byte) 0x62, (int) 67);
              encodedStrings[5] = ByteStringDecoder.restore("", (byte) 0x62, (int) 69);
              encodedStrings[6] = StringDecoder17.decipher("", (byte) 0x62, (int) 66);
            }
            break;
          case 1:
            {
              encodedStrings[0] = StringDecoderH.decipher("", (byte) 0x62, (int) 66);
              encodedStrings[1] = StringDecoder08.decipher("", (byte) 0x62, (int) 66);
              encodedStrings[2] = StringDecoder07.unscramble("", (byte) 0x62, (int) 67);
              encodedStrings[3] = StringDecoder08.restore("", (byte) 0x62, (int) 69);
              encodedStrings[4] = StringDecoder11.decode("", (byte) 0x62, (int) 65);
              encodedStrings[5] = StringDecoder06.restore("", (byte) 0x62, (int) 69);
              encodedStrings[6] = StringDecoder06.unmask("", (byte) 0x62, (int) 68);
            }
            break;
          case 2:
            {
              encodedStrings[0] = ExceptionMessages.restore("", (byte) 0x62, (int) 69);
            }
            break;
          case 4:
            {
              encodedStrings[0] = StringDecoder02.unmask("", (byte) 0x62, (int) 68);
            }
            break;
          default:
            break;
        }
      }
    } catch (Throwable localThrowable) {
      // Passes the failure through unchanged and unchecked; during class initialization a
      // non-Error becomes ExceptionInInitializerError.
      throw rethrow(localThrowable);
    }
  }

  // Looked up by the name "a" in bootstrap; the name must stay.
  private static String a(int dataOffset, long keyOffset)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // Derives the key from the caller's key XOR 0x7c XOR the same constant used in initTables, and
    // builds the 8 key bytes the same big-endian way.
    long l3 = keyOffset ^ 0x7cL ^ 0x5bbf025a7e9dac2aL;
    // Decrypts at most once per slot under normal single use; later calls for the same dataOffset
    // return the cached String.
    if (NbtCompound.decodedStrings[dataOffset] == null) {
      Cipher localCipher;
      SecretKeyFactory localSecretKeyFactory;
      try {
        localCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        localSecretKeyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception paramString) {
        // A missing cipher or key factory becomes an unchecked RuntimeException with a table-built
        // message.
        throw new RuntimeException(StringDecoder15.restore("", (byte) 0x77, (int) 69));
      }
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = (byte) ((int) (l3 >>> 56));
      for (int i = 1; i < 8; i++) {
        arrayOfByte[i] = (byte) (((int) (l3 << (i * 8) >>> 56)));
      }
      localCipher.init(
          2,
          localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)),
              new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored slot, decrypts it, and reads the result as UTF-8. A wrong key
      // surfaces as the declared BadPaddingException or IllegalBlockSizeException.
      NbtCompound.decodedStrings[dataOffset] =
          new String(
              localCipher.doFinal(Base64.getDecoder().decode(encodedStrings[dataOffset])),
              StandardCharsets.UTF_8);
    }
    return NbtCompound.decodedStrings[dataOffset];
  }

  /**
   * Finds the static method named by the one-byte string, with its type parsed from a descriptor
   * string, and adapts it via asType to the requested type inside a MutableCallSite. A failure
   * becomes a RuntimeException whose message includes the requested name and type.
   */
  private static Object bootstrap(
      MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
    try {
      return new MutableCallSite(
          paramLookup
              .findStatic(
                  NbtCompound.class,
                  new String(new byte[] {0x61}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringDecoder15.reveal("", (byte) 0x64, (int) 70),
                          NbtCompound.class.getClassLoader()))
              .asType(paramMethodType));
    } catch (Exception paramObject) {
      throw new RuntimeException(
          StringDecoder02.restore("", (byte) 0x64, (int) 69)
              + paramString
              + StringDecoderTwo.unscramble("", (byte) 0x64, (int) 67)
              + paramMethodType.toString(),
          paramObject);
    }
  }

  /**
   * Links once: site calls the bootstrap handle from cell 1 with (lookup, "", String(int,long)). A
   * LinkageError, including BootstrapMethodError from site, is stored in cell 0 and rethrown on
   * every later call.
   */
  private static String compoundTypeName(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                0,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int,long)String type; site has already checked the target
      // against that type while linking.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable unwrapped, so checked exceptions from a reach the
      // caller as they are.
      throw LinkageCell.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds a MethodHandle rather than a CallSite; every string accessor shares it.
    // Reflective failures are converted to the matching LinkageError before being stored.
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                1,
                MethodHandles.lookup().findStatic(NbtCompound.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringIntLongType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same pattern as compoundTypeName using cell 2; findTag passes slot 5 here.
   */
  private static String missingTagPrefix(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                2,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 3; findTag passes slot 6, with the key formed as missingSuffixKey XOR
   * missingSuffixKeyMask.
   */
  private static String missingTagSuffix(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                3,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 4; readMatching passes slot 0 with separatorKey XOR separatorKeyMask.
   */
  private static String pathSeparator(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                4,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 5; appendTo passes slot 1, whose text must contain format specifiers for exactly two
   * arguments.
   */
  private static String entryFormat(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(5);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                5,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 6; appendTo passes slot 2.
   */
  private static String childIndent(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(6);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                6,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 7, the last of the eight cells.
   */
  private static String compoundName(int index, long key) {
    LinkageCell linked = LinkageCell.cells.get(7);
    if (linked == null) {
      try {
        linked =
            LinkageCell.keep(
                7,
                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
                null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  // One lazily linked cell per call site; a linkage failure is kept and rethrown on use.
  private static final class LinkageCell {

    /**
     * Fixed at eight slots: 0 and 2 to 7 hold call sites, and 1 holds the bootstrap handle. Adding
     * another accessor needs a larger array and a new index.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    LinkageCell(Object v, LinkageError e) {
      this.value = v;
      this.error = e;
    }

    /**
     * Invokes the bootstrap handle with (lookup, name, type). The result must be a CallSite whose
     * target type equals argument 2. An Error passes through as is; any other throwable, including
     * the type and class checks here, becomes BootstrapMethodError.
     */
    static Object site(
        MethodHandle paramMethodHandle, Object... paramVarArgs) {
      try {
        Object result = paramMethodHandle.invokeWithArguments(paramVarArgs);
        boolean asd = result instanceof CallSite;
        if (asd) {
          if (((CallSite)result).getTarget().type().equals(paramVarArgs[2])) {
            return result;
          } else {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs) {
      try {
        if (((paramMethodHandle.type().parameterCount() < 2) ||
                (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class))) {
          throw new BootstrapMethodError();
        } else {
          MethodHandle f = MethodHandles.identity((Class)paramVarArgs[2]);
          return f.invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise IncompatibleClassChangeError is the
     * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the
     * exception, with the cause set to the original cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError result;
      if (e.getCause() instanceof LinkageError) {
        result = (LinkageError) e.getCause();
      } else {
        result = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          result = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          result = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          result = new NoSuchFieldError(e.getMessage());
        }
        result.initCause(e.getCause() == null ? e : e.getCause());
      }
      return result;
    }

    static LinkageCell keep(int paramInt, Object paramObject, LinkageError paramLinkageError) {
      // Installs only into an empty slot and then returns whatever the slot holds, so racing
      // threads all settle on the first stored cell, even when their own linking gave a different
      // outcome.
      cells.compareAndSet(paramInt, null, new LinkageCell(paramObject, paramLinkageError));
      return (LinkageCell) cells.get(paramInt);
    }

    Object get() {
      if (error != null) {
        // Throws the same stored error instance on every use, so a failed link is never retried.
        throw error;
      }
      return value;
    }

    static RuntimeException pass(Throwable paramThrowable) {
      return le(paramThrowable);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Throwable> RuntimeException le(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Same unchecked rethrow used by initTables.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
    throw (T) paramThrowable;
  }
}
