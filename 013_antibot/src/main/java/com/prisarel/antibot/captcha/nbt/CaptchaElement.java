/*
 * Models a named tag, meaning a name string paired with a wrapped Tag payload, and reads and
 * writes it in the order type byte, name, payload. readNamedTag parses one such entry, and
 * readTags does a filtered read that keeps only requested keys and descends only into their parent
 * paths. The label, separator and error texts are fetched through helpers that each link a call
 * site once, cache it in IndyLinkage.cells and then invoke it with an int and long pair. The
 * call-site target decrypts a Base64 DES entry from encryptedStrings and caches the text in
 * decodedCache. The static initializer must size and fill those tables before any text is
 * requested.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderB4;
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

/**
 * Wraps one payload tag under a name; nearly every Tag-style query is forwarded to the wrapped
 * payload.
 */
public class CaptchaElement extends CaptchaCode2 {

   /**
    * The static int and long fields below are set once in the static initializer or in their own
    * declarations. They serve as the index and key pairs for the text helpers, as type ids, as
    * table sizes and as the boolean results of equals and readTagEntry.
    */
   private static int blockBitsN;
   private static long keyTau;
   private static int indexAf;
   private static long nameFlag;
   private static int timeoutWindowBs;
   private static int errorIndex = (0 >>> 63 | 0 << ~63 + 1) & ~0;
   private static int blockBitsV;
   private static long blockLimitB;
   private static long seedBp;
   private static int blockFound;
   private static int arrayLengthBk;
   private static long blockFlagT;
   private static int slotsBf;
   private static int cacheSize;
   private static int hostLimit;
   private static long slotsBm;
   private static long joinAllowedFlag;
   private static int blockBitsB;
   private static int joinChain;
   /**
    * The entry's name; hashCode, equals and isBlank call methods on it, so a null name makes them
    * throw NullPointerException.
    */
   public final String blockedChain;
   private static int indexI;
   private static long cipherSeed2;
   private static int flagAn;
   /**
    * The payload tag carried under the name; getValue, self, getRegistry and getCodec all return
    * or delegate to it.
    */
   public final Tag emptyChain;
   private static int stringCacheSize;
   private static int flagS;
   private static int encryptedSize;
   private static long maskU;
   private static int slotsBq;
   private static int cutoffTimeLow;
   private static long assigned;
   private static int sizeBo;
   private static int indexLimit;
   private static long slotsBl;
   private static long counterN;
   // decrypted strings, filled lazily
   private static String[] decodedCache;
   private static int chunkSize;
   private static int stringTableSize;
   private static int blockStart;
   private static int slotsBg;
   // Base64 encoded, DES encrypted strings
   private static String[] encryptedStrings;
   private static int cutoffTimeHigh;
   private static int indexBi;
   /**
    * Paired with errorIndex as the index and key that readErrorText receives when readNamedTag
    * fails.
    */
   private static long errorKey = Long.reverse(8488929239356179648L);

   static {
      indexI = 512 >>> 233 | 512 << -233;
      joinChain = (-1 >>> 96 | -1 << -96) & ~0;
      counterN = Long.reverse(8488929239356179648L);
      flagS = 32 >>> 196 | 32 << ~196 + 1;
      keyTau = Long.reverse(-6499050320532831040L);
      maskU = Long.reverse(-3458764513820540928L);
      indexAf = Integer.reverse(0);
      cutoffTimeHigh = 8 >>> 195 | 8 << ~195 + 1;
      cutoffTimeLow = Integer.reverse(-1073741824);
      joinAllowedFlag = Long.reverse(8488929239356179648L);
      blockFound = 1024 >>> 40 | 1024 << ~40 + 1;
      blockStart = Integer.reverse(-1);
      assigned = Long.reverse(8488929239356179648L);
      flagAn = Integer.reverse(Integer.MIN_VALUE);
      cacheSize = (36 >>> 66 | 36 << ~66 + 1) & ~0;
      slotsBf = 80 >>> 195 | 80 << -195;
      slotsBg = Integer.reverse(Integer.MIN_VALUE);
      hostLimit = (0 >>> 43 | 0 << ~43 + 1) & ~0;
      indexBi = 81920 >>> 206 | 81920 << ~206 + 1;
      blockLimitB = Long.reverse(8488929239356179648L);
      arrayLengthBk = Integer.reverse(1610612736);
      slotsBl = Long.reverse(-6499050320532831040L);
      slotsBm = Long.reverse(-3458764513820540928L);
      blockBitsN = Integer.reverse(-536870912);
      sizeBo = Integer.reverse(-1);
      seedBp = Long.reverse(8488929239356179648L);
      slotsBq = Integer.reverse(268435456);
      nameFlag = Long.reverse(8488929239356179648L);
      timeoutWindowBs = Integer.reverse(-1879048192);
      blockFlagT = Long.reverse(8488929239356179648L);
      indexLimit = Integer.reverse(Integer.MIN_VALUE);
      blockBitsV = Integer.reverse(0);
      blockBitsB = (524288 >>> 243 | 524288 << ~243 + 1) & ~0;
      stringCacheSize = 0 >>> 226 | 0 << -226;
      chunkSize = Integer.reverse(-134217728);
      stringTableSize = Integer.reverse(1342177280);
      encryptedSize = Integer.reverse(1342177280);
      // Both tables are sized from values computed just above, so these lines must follow those
      // assignments. They must also run before initDecryptTables, which writes into
      // encryptedStrings; moving them later would cause a NullPointerException during class
      // initialization.
      decodedCache = new String[stringTableSize];
      encryptedStrings = new String[encryptedSize];
      initDecryptTables();
   }

   @Override
   public CaptchaCode2 self() {
      // Returns the payload rather than this wrapper, so callers that unwrap via self get the
      // inner tag.
      return this.getValue();
   }

   public String getName() {
      return this.blockedChain;
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // The write order is type id, then name, then payload, which is the order readNamedTag reads
      // back; changing it would break round trips.
      this.getValue().writeTypeId(stream);
      StringTag.writeString(stream, this.blockedChain);
      this.getValue().write(stream);
   }

   @Override
   public void appendTo(StringBuilder builder, String indent) {
      builder.append(indent);
      // The entry line uses the indent once before the prefix/suffix text and again before the
      // label, name prefix, name and name suffix pieces.
      this.appendPrefixSuffix(builder);
      builder.append(indent)
         .append(labelText(arrayLengthBk, slotsBl ^ slotsBm))
         .append(namePrefixText(blockBitsN & sizeBo, seedBp))
         .append(this.blockedChain)
         .append(nameSuffixText(slotsBq, nameFlag));
      // The child is printed one level deeper by appending the child-indent text to the current
      // indent.
      this.emptyChain.appendTo(builder, indent + childIndentText(timeoutWindowBs, blockFlagT));
   }

   @Override
   public String getPrefix() {
      return prefixText(indexBi, blockLimitB);
   }

   /**
    * Reads a single entry header: a type byte of 0 ends the read without touching result. An
    * IOException is swallowed, so the caller gets whatever result already held, including the
    * placeholders readTags put in.
    */
   private static Map<String, CaptchaCode2> readTagsInto(
      DataInputStream stream, Map<String, CaptchaCode2> result, Set<String> filtered, Set<String> prefixes
   ) {
      try {
         byte typeId = stream.readByte();
         if (typeId != 0) {
            // The name is read before the payload, matching the layout write produces;
            // readTagEntry then decides whether to read or descend into the payload.
            readTagEntry(stream, result, filtered, prefixes, typeId, StringTag.read(stream).getAnswer());
         }
      } catch (IOException ignored) {
      }

      return result;
   }

   @Override
   public int hashCode() {
      // Combines the name hash, scaled by chunkSize, with the payload hash using XOR. It uses the
      // same two fields equals compares, so equal elements hash alike.
      return this.blockedChain.hashCode() * chunkSize ^ this.emptyChain.hashCode();
   }

   @Override
   public boolean isBlank(String key) {
      // Matches only on the name; the payload is ignored.
      return this.blockedChain.equals(key);
   }

   /**
    * Stores both references as given, with no null checks and no copying.
    */
   public CaptchaElement(String blockedChain, Tag emptyChain) {
      super();
      this.blockedChain = blockedChain;
      this.emptyChain = emptyChain;
   }

   @Override
   public boolean equals(Object other) {
      // The outcome of each branch is read from a static flag rather than written as a literal.
      if (other == this) {
         return indexLimit != 0;
      } else if (!(other instanceof CaptchaElement)) {
         return blockBitsV != 0;
      } else {
         CaptchaElement element = (CaptchaElement)other;
         // Two elements match when both the name and the payload are equal; the low bit of
         // blockBitsB or stringCacheSize then gives the result.
         return this.blockedChain.equals(element.blockedChain) && this.emptyChain.equals(element.emptyChain) ? (blockBitsB & 1) != 0 : (stringCacheSize & 1) != 0;
      }
   }

   // bootstrap of the string call sites; looked up by name
   private static Object c(MethodHandles.Lookup callerLookup, String name, MethodType callSiteType) {
      // Bootstrap used by the string call sites: it finds a static target in this class, whose
      // descriptor comes from a decoder helper. It adapts the target to the requested call-site
      // type and wraps it in a MutableCallSite.
      try {
         MethodHandle handle = callerLookup.findStatic(
            CaptchaElement.class,
            new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(StringDecoderA2.decode("", (byte)12, 65), CaptchaElement.class.getClassLoader())
         );
         // asType throws WrongMethodTypeException if the target cannot be converted to
         // callSiteType; the catch below then reports the site name and type.
         handle = handle.asType(callSiteType);
         return new MutableCallSite(handle);
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderF.reveal("", (byte)12, 69) + name + StringDecoder11.restore("", (byte)12, 70) + callSiteType.toString(), e);
      }
   }

   /**
    * Returns the wrapped payload tag, which is the same object self returns.
    */
   public Tag getValue() {
      return this.emptyChain;
   }

   /**
    * Reads one named entry: a type byte, then a name string, then a payload of that type via
    * Tag.readTag.
    */
   public static CaptchaCode2 readNamedTag(DataInputStream stream) {
      try {
         byte typeId = stream.readByte();
         // A type byte of 0 marks the end tag; no name or payload follows it, so the shared
         // DEFAULT_REGISTRY is returned.
         if (typeId == 0) {
            return CaptchaCode2.DEFAULT_REGISTRY;
         } else {
            Tag nameTag = StringTag.read(stream);
            Tag tag = Tag.readTag(typeId, stream);
            return new CaptchaElement(nameTag.getAnswer(), tag);
         }
      } catch (IOException e) {
         // I/O failures are not thrown. They become an EncryptedStringHolder whose text is the
         // error message prefixed with the read-error text, so callers must check the returned
         // type.
         return new EncryptedStringHolder(readErrorText(errorIndex, errorKey) + e.getMessage());
      }
   }

   @Override
   public ListTag getRegistry() {
      return this.emptyChain.getRegistry();
   }

   @Override
   public CompoundTag getCodec() {
      return this.emptyChain.getCodec();
   }

   /**
    * Handles one entry whose header has already been read. It stores requested keys, descends into
    * parent paths of requested keys, and otherwise leaves the payload unread. The boolean result
    * comes from static flags.
    */
   static boolean readTagEntry(
      DataInputStream stream, Map<String, CaptchaCode2> result, Set<String> remaining, Set<String> lists, byte typeId, String postfix
   ) {
      // A requested key is read in full and then removed from remaining. A later entry with the
      // same name is then not stored again under this branch.
      if (remaining.contains(postfix)) {
         result.put(postfix, Tag.readTag(typeId, stream));
         remaining.remove(postfix);
         return flagAn != 0;
      } else if (lists.contains(postfix)) {
         // Descends only for the list type id held in cacheSize or the compound type id held in
         // slotsBf; any other type is not consumed here.
         if (typeId == cacheSize) {
            ListTag.readEntries(stream, postfix, result, remaining, lists);
         } else if (typeId == slotsBf) {
            CompoundTag.readEntriesNamed(stream, postfix, result, remaining, lists);
         }

         return slotsBg != 0;
      } else {
         // Neither requested nor a parent path, so the payload bytes stay in the stream for the
         // caller.
         return hostLimit != 0;
      }
   }

   /**
    * Fills encryptedStrings from the decoder helpers during class initialization, inside a pass
    * loop whose switch selects the entries.
    */
   private static void initDecryptTables() {
      try {
         cipherSeed2 = 225464605969576869L;
         long seed = cipherSeed2 ^ 0x4510779c5faa1758L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         // The eight DES key bytes are taken from the 64-bit seed, most significant byte first.
         // For example, seed 0x0102030405060708 yields bytes 01, 02 up to 08.
         byte[] keyData = new byte[8];
         keyData[0] = (byte)(int)(seed >>> 56);

         for (int i = 1; i < 8; i++) {
            keyData[i] = (byte)(int)(seed << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over keyData.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
         int count = 1;

         // The loop bound count decides which switch cases run.
         for (int pass = 0; pass < count; pass++) {
            switch (pass) {
               case 0:
                  encryptedStrings[0] = StringDecoderF2.reveal("", (byte)119, 69);
                  encryptedStrings[1] = CipherErrors.restore("", (byte)119, 70);
                  encryptedStrings[2] = StringDecoderF2.decode("", (byte)119, 65);
                  encryptedStrings[3] = StringDecoderE2.decrypt("", (byte)119, 66);
                  encryptedStrings[4] = StringDecoderF2.decrypt("", (byte)119, 66);
                  encryptedStrings[5] = StringDecoder11.unscramble("", (byte)119, 67);
                  encryptedStrings[6] = StringDecoderB.restore("", (byte)119, 70);
                  encryptedStrings[7] = StringDecoderI.unmask("", (byte)119, 68);
                  encryptedStrings[8] = StringDecoderH.unscramble("", (byte)119, 67);
                  encryptedStrings[9] = StringDecoderF3.restore("", (byte)119, 70);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderJ.reveal("", (byte)119, 69);
                  encryptedStrings[1] = CipherErrors.decode("", (byte)119, 65);
                  encryptedStrings[2] = StringDecoderH2.decrypt("", (byte)119, 66);
                  encryptedStrings[3] = StringDecoderE2.unmask("", (byte)119, 68);
                  encryptedStrings[4] = StringDecoder11.unscramble("", (byte)119, 67);
                  encryptedStrings[5] = CipherStrings.decrypt("", (byte)119, 66);
                  encryptedStrings[6] = StringDecoder11.unmask("", (byte)119, 68);
                  encryptedStrings[7] = StringDecoderB4.decrypt("", (byte)119, 66);
                  encryptedStrings[8] = StringDecoderB3.unscramble("", (byte)119, 67);
                  encryptedStrings[9] = StringDecoderC2.restore("", (byte)119, 70);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderA2.decrypt("", (byte)119, 66);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderA2.decode("", (byte)119, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any Throwable, checked or not, is thrown unchanged through rethrow. Because this runs
         // from the static initializer, the class then fails to initialize.
         throw rethrow(thrown);
      }
   }

   // target of the string call sites; looked up by name
   private static String a(int index, long cipherSeedTable) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key seed is the caller's long XORed with two fixed constants, so each call site's
      // key argument selects its own key.
      long seed = cipherSeedTable ^ 0xbL ^ 0x4510779c5faa1758L;
      // Decryption runs only on the first request for an index; later calls return the cached
      // text. The index must lie within both tables, and encryptedStrings[index] must be non-null
      // for the Base64 decode.
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderB2.unscramble("", (byte)60, 67));
         }

         // Same most-significant-first byte split as in initDecryptTables.
         byte[] keyData = new byte[8];
         keyData[0] = (byte)(int)(seed >>> 56);

         for (int i = 1; i < 8; i++) {
            keyData[i] = (byte)(int)(seed << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8 before
         // caching; a wrong key surfaces as BadPaddingException or IllegalBlockSizeException.
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   /**
    * Reads only the keys in remaining, a set the read mutates as keys are found. Each key is split
    * into path parts, and the leading prefixes of every key are collected into lists. Those
    * prefixes tell readTagEntry which containers to descend into.
    */
   public static Map<String, CaptchaCode2> readTags(DataInputStream stream, Set<String> remaining) {
      Map<String, CaptchaCode2> result = new HashMap<>();
      Set<String> lists = new HashSet<>();

      // collect every parent path of the requested keys
      for (String key : remaining) {
         // The separator and the starting text come from text helpers; split treats the separator
         // as a regular expression.
         String[] parts = key.split(pathSeparatorText(indexI & joinChain, counterN));
         String last = pathStartText(flagS, keyTau ^ maskU);

         // The loop starts at indexAf and stops cutoffTimeHigh parts before the end. For parts [x,
         // y, z], if it covers the first two parts, lists gains x and then x joined with y.
         for (int i = indexAf; i < parts.length - cutoffTimeHigh; i++) {
            if (i > 0) {
               last = last + pathJoinText(cutoffTimeLow, joinAllowedFlag);
            }

            last = last + parts[i];
            lists.add(last);
         }
      }

      // Every requested key starts with a placeholder holder, so any key not found in the stream
      // still maps to the missing-entry text.
      for (String key : remaining) {
         result.put(key, new EncryptedStringHolder(missingEntryText(blockFound & blockStart, assigned)));
      }

      // remaining is passed through, so the caller's set loses each key that is found.
      return readTagsInto(stream, result, remaining, lists);
   }

   /**
    * The unchecked cast to T is erased, so the original throwable is thrown without wrapping. The
    * RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each text helper owns one slot in IndyLinkage.cells: this one uses cell 0, bootstrapHandle
    * cell 1 and the other helpers cells 2 to 10. The first call links the site, and every later
    * call reuses it.
    */
   private static String nameSuffixText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(0);
      // On the first call the site is built from the shared bootstrap handle, this class's lookup,
      // a name and the (int, long) String type.
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored in the cell, so every later call rethrows the same error
            // instead of retrying.
            linked = IndyLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact type (int, long) returning String; the cast and the
         // primitive argument types must match siteType or the call fails.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 1 the handle to the bootstrap method with bootstrapType's signature; all text
    * helpers share it.
    */
   private static MethodHandle bootstrapHandle() {
      IndyLinkage linked = IndyLinkage.cells.get(1);
      if (linked == null) {
         try {
            // A reflective failure is turned into the matching LinkageError by failure, so every
            // cell stores errors of one kind.
            linked = IndyLinkage.keep(1,
               MethodHandles.lookup().findStatic(CaptchaElement.class, "", bootstrapType()),
               null);
         } catch (ReflectiveOperationException error) {
            linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, null, error);
         }
      }
      // get throws the stored LinkageError if linking failed.
      return (MethodHandle) linked.get();
   }

   /**
    * The standard bootstrap shape: Lookup, name and MethodType in, Object out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The call-site type every text helper invokes: an int index and a long key, returning String.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as nameSuffixText, using cell 2.
    */
   private static String namePrefixText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String labelText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String childIndentText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String prefixText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String readErrorText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String pathSeparatorText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String pathStartText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String pathJoinText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String missingEntryText(int index, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(10, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linked result or its LinkageError per cell, so each link attempt is made once and
    * its outcome is replayed.
    */
   private static final class IndyLinkage {
      /**
       * Eleven cells, one per text helper plus one for the shared bootstrap handle.
       */
      static final AtomicReferenceArray<CaptchaElement.IndyLinkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         super();
         this.value = value;
         this.error = error;
      }

      static CaptchaElement.IndyLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means the first stored result wins when threads race; the value
         // read back is returned so every caller uses the same entry.
         cells.compareAndSet(cell, null, new CaptchaElement.IndyLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the linked value, or rethrows the recorded error on every call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals the requested type in args[2].
       */
      static Object site(MethodHandle boot, Object... args) {
         try {
            Object value = boot.invokeWithArguments(args);
            if (!(value instanceof CallSite site)) {
               throw new ClassCastException();
            } else if (!site.getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters.
       */
      static Object constant(MethodHandle boot, Object... args) {
         try {
            if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Passing the bootstrap result through an identity handle of the class in args[2]
               // checks that the value has that type.
               return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the LinkageError of matching kind. An existing LinkageError
       * cause is returned as is; IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException get their own errors, and any other exception becomes
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException problem) {
         if (problem.getCause() instanceof LinkageError) {
            return (LinkageError)problem.getCause();
         }

         LinkageError result = new IncompatibleClassChangeError(problem.getMessage());

         if (problem instanceof IllegalAccessException) {
            result = new IllegalAccessError(problem.getMessage());
         }

         if (problem instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(problem.getMessage());
         }

         if (problem instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(problem.getMessage());
         }

         // The cause is the underlying cause when present, otherwise the reflective exception
         // itself.
         result.initCause(problem.getCause() == null ? problem : problem.getCause());
         return result;
      }

      /**
       * Rethrows the problem unchanged through an erased cast, like rethrow in the enclosing
       * class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
         throw (T) problem;
      }
   }
}
