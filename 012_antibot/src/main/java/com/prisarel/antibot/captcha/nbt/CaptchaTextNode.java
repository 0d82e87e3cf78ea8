/*
 * Pairs a name string with a delegate NbtTag to form one named NBT entry, and supplies readers and
 * a writer for such entries on Data streams. readNode reads a type byte, a name and a payload.
 * readMap builds a set of parent paths from the wanted keys, fills in placeholder tags, and passes
 * control through readEntries to readEntry. readEntry keeps wanted tags, walks into lists and
 * compounds that lie on a wanted path, and ignores anything else. The literal text used in output
 * and in error messages is held as ciphertext in the encrypted array and decrypted on demand
 * through lazily linked call sites cached in Linkage.cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorL;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringCipherL;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringCipherC;
import com.prisarel.antibot.StringCipherA;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.DecryptErrorHelper;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringCipherB2;
import com.prisarel.antibot.ErrorMessageDecoder2;
import com.prisarel.antibot.ButtonTextDecoder;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringCipherI;
import com.prisarel.antibot.ChatTextDecoder;
import com.prisarel.antibot.StringCipherG2;
import com.prisarel.antibot.StringCipherB3;
import com.prisarel.antibot.StringCipherC2;
import com.prisarel.antibot.MessageDecoder;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaTextNode extends NbtTag2 {
   /**
    * Each string used at run time is described by three statics: an index into encrypted, a key,
    * and a mask. Callers pass key ^ mask, so a key field is never used on its own. All of them are
    * set before initStrings runs, because the static initializer assigns them first.
    */
   private static int readErrorIndex = Integer.reverse(0);
   private static long nameMask;
   private static int nameIndex;
   private static int prefixIndex;
   private static long splitKey;
   private static long splitMask;
   private static int missingIndex;
   private static int keyLabelIndex;
   private static long prefixMask;
   private static int listTypeId;
   private static String[] decrypted;
   private static int encryptedSize;
   private static int pathSkip;
   private static String[] encrypted;
   private static int splitIndex;
   private static long indentMask;
   private static long keyLabelKey;
   private static int hashMultiplier;
   private static long missingKey;
   private static long keyLabelMask;
   /**
    * Holds the tag's value; every accessor, write, appendTo, equals and hashCode forwards to it or
    * includes it.
    */
   public final NbtTag delegate;
   private static int indentIndex;
   private static int sameResult;
   private static int unequalFlag;
   private static int decryptedSize;
   private static long seed;
   private static int compoundTypeId;
   private static long nameKey;
   private static long pathStartKey;
   private static long indentKey;
   private static long pathStartMask;
   private static int otherTypeResult;
   private static long pathJoinMask;
   private static int suffixIndex;
   private static int pathJoinIndex;
   private static int skippedResult;
   private static int pathStartIndex;
   private static long suffixMask;
   private static long suffixKey;
   private static long readErrorKey = Long.reverse(1639613216925379921L);
   private static long readErrorMask = Long.reverse(5188146770730811392L);
   private static int pathFirst;
   private static int nestedResult;
   private static long pathJoinKey;
   private static int missingIndexMask;
   private static long prefixKey;
   private static int foundResult;
   private static int equalFlag;
   /**
    * Holds the entry's name as read from the stream; hasKey, equals and hashCode compare it
    * exactly.
    */
   public final String text;

   /**
    * Reads at most one type byte. A byte of 0 marks the end and leaves tags unchanged. Any other
    * byte causes one name to be read and passed to readEntry, whose boolean result is ignored
    * here. If an IOException occurs, tags is returned with whatever it held, so keys that were
    * never read keep the placeholders that readMap stored.
    */
   private static Map<String, NbtTag2> readEntries(DataInputStream stream, Map<String, NbtTag2> tags, Set<String> keys, Set<String> paths) {
      try {
         byte type = stream.readByte();
         if (type != 0) {
            readEntry(stream, tags, keys, paths, type, CaptchaTextAnswer.readFrom(stream).asString());
         }
      } catch (IOException e) {
      }

      return tags;
   }

   @Override
   public ListTag getList() {
      return this.delegate.getList();
   }

   @Override
   public CompoundTag getCompound() {
      return this.delegate.getCompound();
   }

   public NbtTag getNode() {
      return this.delegate;
   }

   @Override
   public NbtTag2 unwrap() {
      return this.getNode();
   }

   static {
      // These assignments must stay ahead of the array allocations and initStrings, because
      // decryptedSize and encryptedSize size the two arrays and initStrings fills encrypted.
      splitIndex = (32768 >>> 79 | 32768 << -79) & ~0;
      splitKey = Long.reverse(1639613216925379921L);
      splitMask = Long.reverse(5188146770730811392L);
      pathStartIndex = Integer.reverse(1073741824);
      pathStartKey = Long.reverse(1639613216925379921L);
      pathStartMask = Long.reverse(5188146770730811392L);
      pathFirst = Integer.reverse(0);
      pathSkip = Integer.reverse(Integer.MIN_VALUE);
      pathJoinIndex = 98304 >>> 79 | 98304 << -79;
      pathJoinKey = Long.reverse(1639613216925379921L);
      pathJoinMask = Long.reverse(5188146770730811392L);
      missingIndex = Integer.reverse(536870912);
      missingIndexMask = -1 >>> 222 | -1 << ~222 + 1;
      missingKey = Long.reverse(6827759987656191313L);
      foundResult = Integer.reverse(Integer.MIN_VALUE);
      listTypeId = (144 >>> 36 | 144 << -36) & ~0;
      compoundTypeId = 10 >>> 96 | 10 << -96;
      nestedResult = (256 >>> 104 | 256 << ~104 + 1) & ~0;
      skippedResult = Integer.reverse(0);
      nameIndex = (1073741825 >>> 190 | 1073741825 << -190) & ~0;
      nameKey = Long.reverse(1639613216925379921L);
      nameMask = Long.reverse(5188146770730811392L);
      prefixIndex = 50331648 >>> 151 | 50331648 << ~151 + 1;
      prefixKey = Long.reverse(1639613216925379921L);
      prefixMask = Long.reverse(5188146770730811392L);
      keyLabelIndex = 1792 >>> 200 | 1792 << -200;
      keyLabelKey = Long.reverse(1639613216925379921L);
      keyLabelMask = Long.reverse(5188146770730811392L);
      suffixIndex = Integer.reverse(268435456);
      suffixKey = Long.reverse(1639613216925379921L);
      suffixMask = Long.reverse(5188146770730811392L);
      indentIndex = Integer.reverse(-1879048192);
      indentKey = Long.reverse(1639613216925379921L);
      indentMask = Long.reverse(5188146770730811392L);
      sameResult = Integer.reverse(Integer.MIN_VALUE);
      otherTypeResult = (0 >>> 106 | 0 << -106) & ~0;
      equalFlag = Integer.reverse(Integer.MIN_VALUE);
      unequalFlag = 0 >>> 23 | 0 << ~23 + 1;
      hashMultiplier = Integer.reverse(-134217728);
      decryptedSize = Integer.reverse(1342177280);
      encryptedSize = (320 >>> 229 | 320 << -229) & ~0;
      // decrypted starts out all null; a treats a null slot as not yet decrypted.
      decrypted = new String[decryptedSize];
      encrypted = new String[encryptedSize];
      // Any failure here is rethrown without wrapping, so the class fails to initialize instead of
      // running with an empty encrypted table.
      initStrings();
   }

   /**
    * Reads in the order that write produces: the type byte, then the name through
    * CaptchaTextAnswer, then the payload chosen by type.
    */
   public static NbtTag2 readNode(DataInputStream stream) {
      try {
         byte type = stream.readByte();
         if (type == 0) {
            // A type of 0 returns the shared END tag without reading a name, because an end marker
            // carries no name or payload.
            return NbtTag2.END;
         }
         NbtTag nameTag = CaptchaTextAnswer.readFrom(stream);
         NbtTag value = NbtTag.readTag(type, stream);
         return new CaptchaTextNode(nameTag.asString(), value);
      } catch (IOException e) {
         // Read failures are not propagated; the caller gets an EncodedStrings tag whose text is a
         // decrypted prefix followed by the exception message.
         return new EncodedStrings(decryptSite8(readErrorIndex, readErrorKey ^ readErrorMask) + e.getMessage());
      }
   }

   /**
    * Handles one entry whose type and name have already been read. The keys set is changed in
    * place, so the caller's set must be mutable.
    */
   static boolean readEntry(DataInputStream stream, Map<String, NbtTag2> tags, Set<String> keys, Set<String> paths, byte type, String name) {
      // A wanted key is read in full and removed from keys. If the same name appears again later,
      // it is checked against paths instead of being read as a wanted tag a second time.
      if (keys.contains(name)) {
         tags.put(name, NbtTag.readTag(type, stream));
         keys.remove(name);
         return foundResult != 0;
      } else if (paths.contains(name)) {
         if (type == listTypeId) {
            ListTag.readNamedTags(stream, name, tags, keys, paths);
         } else if (type == compoundTypeId) {
            CompoundTag.collectTags(stream, name, tags, keys, paths);
         }

         return nestedResult != 0;
      } else {
         return skippedResult != 0;
      }
   }

   /**
    * Stores both references as given; no null checks are made, so a null text or delegate will
    * fail later in hashCode, equals or hasKey.
    */
   public CaptchaTextNode(String text, NbtTag delegate) {
      this.text = text;
      this.delegate = delegate;
   }

   @Override
   public void appendTo(StringBuilder builder, String indent) {
      builder.append(indent);
      // The indent is written before the header and again before the name line, so both lines line
      // up at the same depth.
      this.appendHeader(builder);
      builder.append(indent).append(decryptSite2(prefixIndex, prefixKey ^ prefixMask)).append(decryptSite1(keyLabelIndex, keyLabelKey ^ keyLabelMask)).append(this.text).append(decryptSite0(suffixIndex, suffixKey ^ suffixMask));
      // The delegate is printed at a deeper indent, built by appending a decrypted string to the
      // current indent, so nested values stay visually under their name.
      this.delegate.appendTo(builder, indent + decryptSite3(indentIndex, indentKey ^ indentMask));
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // The output order (type information from write2, then the UTF name, then the payload) must
      // match the read order in readNode, or written data cannot be read back.
      this.getNode().write2(stream);
      CaptchaTextAnswer.writeUtf(stream, this.text);
      this.getNode().write(stream);
   }

   public String getText() {
      return this.text;
   }

   @Override
   public int hashCode() {
      // Combines the name hash, scaled by hashMultiplier, with the delegate hash. Equal nodes
      // compare both fields, so equal objects get equal hashes.
      return this.text.hashCode() * hashMultiplier ^ this.delegate.hashCode();
   }

   /**
    * Returns a map holding an entry for every requested key. Keys that are not found keep the
    * placeholder created below.
    */
   public static Map<String, NbtTag2> readMap(DataInputStream stream, Set<String> keys) {
      Map<String, NbtTag2> tags = new HashMap<>();
      Set<String> paths = new HashSet<>();

      // Collects the parent prefixes of every requested key so nested tags are descended into
      for (String key : keys) {
         // Splits each key on a decrypted separator. Each loop step appends the next part,
         // preceded by the join string except when part is 0. For parts [x, y, z] and an upper
         // bound of 2, paths gains "x" and then "x" + join + "y".
         String[] parts = key.split(decryptSite4(splitIndex, splitKey ^ splitMask));
         String path = decryptSite5(pathStartIndex, pathStartKey ^ pathStartMask);

         // The loop runs from pathFirst up to parts.length - pathSkip, so the last pathSkip parts
         // are never added as paths.
         for (int part = pathFirst; part < parts.length - pathSkip; ++part) {
            if (part > 0) {
               path = path + decryptSite6(pathJoinIndex, pathJoinKey ^ pathJoinMask);
            }

            path = path + parts[part];
            paths.add(path);
         }
      }

      for (String key : keys) {
         // Every key gets a placeholder first, so a key that never shows up in the stream still
         // maps to something instead of being absent.
         tags.put(key, new EncodedStrings(decryptSite7(missingIndex & missingIndexMask, missingKey)));
      }

      // The keys set is passed on and shrinks as keys are found.
      return readEntries(stream, tags, keys, paths);
   }

   @Override
   public String getName() {
      // The type name comes from a decrypted string, not from a stored field.
      return decryptSite9(nameIndex, nameKey ^ nameMask);
   }

   @Override
   public boolean equals(Object other) {
      // Identity is checked first and returns sameResult without comparing fields.
      if (other == this) {
         return sameResult != 0;
      } else if (!(other instanceof CaptchaTextNode)) {
         return otherTypeResult != 0;
      } else {
         CaptchaTextNode node = (CaptchaTextNode) other;
         // Two nodes are equal only when both the name and the delegate are equal; only bit 0 of
         // the chosen flag decides the result.
         return this.text.equals(node.text) && this.delegate.equals(node.delegate) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
      }
   }

   /**
    * Derives an 8-byte key from seed and sets up a cipher in mode 2, which is Cipher.DECRYPT_MODE.
    * It then fills the encrypted table.
    */
   private static void initStrings() {
      try {
         seed = -8451290826888674456L;
         long key = seed ^ 0xedbc66ce82524f39L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // The long is split into big-endian bytes. keyBytes[0] is bits 63..56. For n = 1, the
         // left shift by 8 followed by >>> 56 yields bits 55..48, and so on down to n = 7, which
         // yields bits 7..0.
         keyBytes[0] = (byte) ((int) (key >>> 56));

         for (int n = 1; n < 8; ++n) {
            keyBytes[n] = (byte) ((int) (key << n * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // Because rounds is 1, only case 0 runs, and it fills encrypted[0] through encrypted[9].
         // The other cases are never reached.
         for (int round = 0; round < rounds; ++round) {
            switch (round) {
            case 0:
               encrypted[0] = DescriptorDecoder.decrypt("", (byte) 93, 67);
               encrypted[1] = StringCipherB2.decode("", (byte) 93, 66);
               encrypted[2] = ErrorMessageDecoder2.unmask("", (byte) 93, 68);
               encrypted[3] = StringCipherH.decode("", (byte) 93, 66);
               encrypted[4] = StringDecryptorL.decrypt("", (byte) 93, 67);
               encrypted[5] = StringCipherL.unmask("", (byte) 93, 68);
               encrypted[6] = StringCipherA.decrypt("", (byte) 93, 67);
               encrypted[7] = StringCipherA.unmask("", (byte) 93, 68);
               encrypted[8] = MethodDescriptorDecoder.unscramble("", (byte) 93, 70);
               encrypted[9] = StringCipherB.decode("", (byte) 93, 66);
               break;
            case 1:
               encrypted[0] = StringCipherI.decode("", (byte) 93, 66);
               encrypted[1] = DecryptErrorHelper.decrypt("", (byte) 93, 67);
               encrypted[2] = StringCipherC.unscramble("", (byte) 93, 70);
               encrypted[3] = StringCipherH.unmask("", (byte) 93, 68);
               encrypted[4] = StringCipherB3.reveal("", (byte) 93, 69);
               encrypted[5] = StringCipherG2.restore("", (byte) 93, 65);
               encrypted[6] = StringCipherD.decode("", (byte) 93, 66);
               encrypted[7] = ChatTextDecoder.reveal("", (byte) 93, 69);
               encrypted[8] = StringCipherC2.restore("", (byte) 93, 65);
               encrypted[9] = MessageDecoder.unscramble("", (byte) 93, 70);
               break;
            case 2:
               encrypted[0] = ConstantDecoder.restore("", (byte) 93, 65);
               break;
            case 4:
               encrypted[0] = ButtonTextDecoder.unmask("", (byte) 93, 68);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         // rethrow lets a checked exception escape this method without a throws clause, and keeps
         // the original exception type.
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x12L ^ 0xedbc66ce82524f39L;
      // Decryption happens at most once per slot in the usual case. Two threads racing on an empty
      // slot may both decrypt, but they store the same text, so the result is unchanged.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is turned into an unchecked exception
            // with a decrypted message. Later failures in init or doFinal propagate through the
            // declared checked exceptions.
            throw new RuntimeException(StringCipherA.decrypt("", (byte) 15, 67));
         }
         byte[] keyBytes = new byte[8];
         // Builds the key bytes from derivedKey in the same big-endian layout as initStrings.
         keyBytes[0] = (byte) ((int) (derivedKey >>> 56));
         for (int n = 1; n < 8; ++n) {
            keyBytes[n] = (byte) ((int) (derivedKey << n * 8 >>> 56));
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The ciphertext is Base64-decoded, then decrypted, then read as UTF-8. encrypted[index]
         // must be filled and must be valid Base64, or decoding throws.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }
      return decrypted[index];
   }

   /**
    * Looks up a static method of this class using a name and descriptor produced at run time.
    * asType adapts it to the requested type, and it is wrapped in a MutableCallSite. Linkage.site
    * later checks that the target type matches.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(CaptchaTextNode.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(ConstantDecoder.decrypt("", (byte) 113, 67),
                     CaptchaTextNode.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The error message contains the requested name and type, so a failed link can be traced
         // to the site that asked for it.
         throw new RuntimeException(StringCipherD.decode("", (byte) 113, 66) + name
               + StringCipherB.restore("", (byte) 113, 65) + type.toString(), e);
      }
   }

   @Override
   public boolean hasKey(String key) {
      // Matches only this entry's own name, exactly and case-sensitively.
      return this.text.equals(key);
   }

   /**
    * The (int, long) to String shape is the type that every decryptSite method invokes with
    * invokeExact. If it differs from the call-site target type, Linkage.site throws
    * WrongMethodTypeException.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * This matches the standard bootstrap parameter list of lookup, name and type, with an Object
    * result so that Linkage.site can check the returned value itself.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 is reserved for the bootstrap handle and is shared by every decryptSite method, so
      // the lookup happens only once.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(CaptchaTextNode.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to LinkageError subclasses and stored. Every later
            // call then throws the same error instead of retrying the lookup.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   // Each site links lazily to a call site made by bootstrap and caches it in its own cell
   private static String decryptSite0(int index, long key) {
      // On first use the call site is built and stored in cell 0. Later calls reuse it. If
      // building fails, the stored error is thrown on every call.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the static types to match exactly: an int and a long passed in, and a
         // String cast on the result. Changing the argument types would throw
         // WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, including checked cipher exceptions, without
         // wrapping it.
         throw Linkage.pass(thrown);
      }
   }

   private static String decryptSite1(int index, long key) {
      // This method uses cell 2 because cell 1 belongs to the bootstrap handle. Each site has its
      // own cell, so linking one site never affects another.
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

   private static String decryptSite2(int index, long key) {
      // Cell 3 holds this site's CallSite or its stored linkage error.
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

   private static String decryptSite3(int index, long key) {
      // Cell 4 holds this site's CallSite or its stored linkage error.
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

   private static String decryptSite4(int index, long key) {
      // Cell 5 holds this site's CallSite or its stored linkage error.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static String decryptSite5(int index, long key) {
      // Cell 6 holds this site's CallSite or its stored linkage error.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static String decryptSite6(int index, long key) {
      // Cell 7 holds this site's CallSite or its stored linkage error.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static String decryptSite7(int index, long key) {
      // Cell 8 holds this site's CallSite or its stored linkage error.
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static String decryptSite8(int index, long key) {
      // Cell 9 holds this site's CallSite or its stored linkage error.
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   private static String decryptSite9(int index, long key) {
      // Cell 10, the last of the 11 cells, holds this site's CallSite or its stored linkage error.
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   /**
    * Because T is erased, the cast does nothing at run time, so any Throwable is thrown as it is.
    * The RuntimeException return type lets callers write throw rethrow(e) so the compiler sees the
    * path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holds the result of one linking attempt, either a value or a LinkageError, never both as set
    * by the callers here. The shared cells array maps each site number to its result.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result. When two threads race, the loser discards
         // its own Linkage and returns the winner's, so all callers see one outcome per cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on every get, so a cell that failed never returns a
         // value.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the requested MethodType. The made object must be a CallSite whose
            // target type is exactly that type; otherwise a ClassCastException or
            // WrongMethodTypeException is thrown and then wrapped.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first. The result is
            // passed through an identity handle for the class in arguments[2], which casts it to
            // that class.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned as it is. Otherwise the exception is
         // mapped by type, falling back to IncompatibleClassChangeError. The three instanceof
         // checks apply to disjoint types, so at most one replaces the fallback.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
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

            // The cause is set to the original exception's cause when it has one, or else to the
            // exception itself, so the chain keeps the underlying reason.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Throws any Throwable unchanged, as rethrow does in the outer class, so call-site targets
       * can raise checked exceptions through methods that declare none.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
