/*
 * Holds an ordered list of named child tags and reads, writes, searches, prints and compares them
 * as one group. Reading consumes entries from a DataInputStream until an end marker or a
 * terminator entry, and writeTo emits each child and then one closing byte. Separators, format
 * strings and headers are not literals: each linkSite method links a cached call site whose target
 * is the static method a, which Base64-decodes and DES-decrypts one slot of encodedStrings and
 * caches the result. The static initializer must size both string tables and fill encodedStrings
 * before any of this text is requested.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.MessageTextX;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoder6;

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

/**
 * Iteration, size and lookup all go through the same elements list, so order of insertion is the
 * order of output and of lookup.
 */
public class CaptchaGroup extends Tag implements Iterable<NamedTag> {

    /**
     * Static inputs for the link sites and the result flags; each pair of long seeds is XORed
     * together at the call site to form the key passed to a.
     */
    private static int prefixText = Integer.reverse(0);
    private static int flagBg = (268435456 >>> 220 | 268435456 << -220) & ~0;
    private static long hashSeedA = Long.reverse(757077709978769280L);
    private static long hashSeedB = Long.reverse(-2305843009213693952L);
    private static long keySeedA = Long.reverse(757077709978769280L);
    private static long keySeedB = Long.reverse(-2305843009213693952L);
    private static int sizeBase = (16 >>> 99 | 16 << -99) & ~0;
    private static int zeroIndex = (0 >>> 81 | 0 << -81) & ~0;
    private static int firstIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int indexMask = Integer.reverse(1073741824);
    private static int indexFlag = Integer.reverse(-1);
    private static long indexSeed = Long.reverse(-1548765299234924672L);
    private static int prefixKey = Integer.reverse(-1073741824);
    private static long prefixSeedA = Long.reverse(757077709978769280L);
    private static long prefixSeedB = Long.reverse(-2305843009213693952L);
    private static int hashKey = Integer.reverse(536870912);
    private static long hashSeed = Long.reverse(-1548765299234924672L);
    private static int nodeId = 40960 >>> 108 | 40960 << -108;
    private static int hasElements = Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223;
    private static int textKey = Integer.reverse(-1610612736);
    private static long textSeedA = Long.reverse(757077709978769280L);
    private static long textSeedB = Long.reverse(-2305843009213693952L);
    private static int textSuffixKey = Integer.reverse(1610612736);
    private static long suffixSeedA = Long.reverse(757077709978769280L);
    private static long suffixSeedB = Long.reverse(-2305843009213693952L);
    private static int equalsSameResult = 256 >>> 104 | 256 << ~104 + 1;
    private static int equalsTypeMismatchResult = Integer.reverse(0);
    private static int equalsMissingResult = Integer.reverse(0);
    private static int equalsExtraResult = Integer.reverse(0);
    private static int equalsDefaultResult = Integer.reverse(Integer.MIN_VALUE);
    private static int baseHash = 0 >>> 138 | 0 << ~138 + 1;
    private static int decodedCount = Integer.reverse(-536870912);
    private static int encodedCount = 28672 >>> 140 | 28672 << ~140 + 1;
    private static int zeroFlag2 = Integer.reverse(0);
    /**
     * Set by initEncodedStrings before its key is derived; a takes its own seed per call instead.
     */
    private static long keySeed;
    /**
     * Lazily filled cache parallel to encodedStrings: slot i is null until a(i, ...) decrypts it,
     * then reused.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts indexed the same way as decodedStrings; filled once in the static
     * initializer.
     */
    private static String[] encodedStrings;

    // Bootstrap for the string call sites; links them to the (int, long) decoder below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Any lookup or descriptor failure is reported with the requested name and type in the
      // message, wrapping the cause.
      try {
         // The handle to a is adapted with asType to the exact type the caller asked for, so
         // invokeExact at the link sites matches.
         return new MutableCallSite(lookup.findStatic(CaptchaGroup.class, "a",
               MethodType.fromMethodDescriptorString(StringDecoderF3.decode("", (byte) 12, 68),
                     CaptchaGroup.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageTextX.decode("", (byte) 12, 66) + name
               + StringCipherB.decode("", (byte) 12, 65) + type.toString(), e);
      }
   }

   /**
    * Prepares a decrypting cipher from keySeed and fills encodedStrings; must run after both
    * arrays are allocated, as the static initializer does.
    */
   private static void initEncodedStrings() {
      try {
         keySeed = 137752594875777360L;
         // The key is keySeed XORed with a fixed mask; a uses the same mask plus an extra XOR with
         // 7, so the two keys differ.
         long key = keySeed ^ 0xaa042794c11a044fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         // Splits the 64-bit key into 8 big-endian bytes for DESKeySpec: byte 0 is the top 8 bits,
         // and for i = 1 the shift left by 8 then right by 56 leaves bits 55 to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encodedStrings[0] = StringDecoderA.decode("", (byte) 38, 67);
                  encodedStrings[1] = MessageTextX.decode("", (byte) 38, 66);
                  encodedStrings[2] = StringCipherB.decode("", (byte) 38, 65);
                  encodedStrings[3] = StringDecoderC2.decode("", (byte) 38, 69);
                  encodedStrings[4] = StringDecoderC3.decode("", (byte) 38, 69);
                  encodedStrings[5] = StringDecoderB2.decode("", (byte) 38, 65);
                  encodedStrings[6] = DescriptorDecoder2.decode("", (byte) 38, 67);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderC4.decode("", (byte) 38, 69);
                  encodedStrings[1] = StringDecoderF2.decode("", (byte) 38, 70);
                  encodedStrings[2] = StringDecoder6.decode("", (byte) 38, 70);
                  encodedStrings[3] = CipherStringDecoder.decode("", (byte) 38, 69);
                  encodedStrings[4] = StringDecoderE2.decode("", (byte) 38, 65);
                  encodedStrings[5] = StringDecoderA.decode("", (byte) 38, 67);
                  encodedStrings[6] = StringDecoderG.decode("", (byte) 38, 70);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoder6.decodeVariant("", (byte) 38, 67);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderD2.decode("", (byte) 38, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, including checked crypto exceptions, without
         // wrapping.
         throw rethrow(thrown);
      }
   }

   // Looked up by name ("a") from the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends only on the seed argument, so every call site supplies a seed that, after
      // these XORs, yields the DES key for its slot.
      long key = seed ^ 0x7L ^ 0xaa042794c11a044fL;
      // Decryption happens once per index; later calls return the cached string, so a slot's text
      // cannot change after first use.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes a RuntimeException rather than
            // one of the declared checked exceptions.
            throw new RuntimeException(MessageTextX.decodeError("", (byte) 93, 68));
         }

         // Same big-endian byte split as in initEncodedStrings.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 text is decoded to bytes, decrypted, and read as UTF-8; an out-of-range index
         // throws ArrayIndexOutOfBoundsException before any decoding.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

    /**
     * May hold several children with the same name; lookups see only the first.
     */
    final List<NamedTag> elements;

    /**
     * Casting to the erased type parameter lets any throwable, checked or not, escape undeclared;
     * the RuntimeException return type only lets callers write throw rethrow(x), and it never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   @Override
   public String toString() {
      return describe();
   }

   /**
    * Walks the children of a serialized group, building a path for each from prefix, a decoded
    * separator and the child's payload description, and lets NamedTag.readTagEntry record it in
    * entries. The same map passed in is returned.
    */
   static Map<String, CaptchaEntry> readEntries(DataInputStream is, String prefix, Map<String, CaptchaEntry> entries, Set<String> needed, Set<String> active) {
        try {
            byte value;
            // A zero type byte ends the group; an IOException also ends reading, returning
            // whatever was collected so far.
            while ((value = is.readByte()) != 0) {
                Tag cursor = TagReader.readCaptcha(is);
                // A true result means the entry was consumed and recorded; a false one leaves its
                // payload unread, so it must be skipped below to keep the stream aligned.
                if (NamedTag.readTagEntry(is, entries, needed, active, value, prefix
                        + linkSite0(zeroFlag2, keySeedA ^ keySeedB)
                        + cursor.describePayload())) {

                    // Stops early once no requested paths remain, leaving the rest of the group
                    // unread in the stream.
                    if (needed.isEmpty()) {
                        break;
                    }
                    continue;
                }
                // Advances past the payload of the given type so the next readByte lands on the
                // next type byte.
                Tag.skipPayload(value, is);
            }
        } catch (IOException e) {
        }
        return entries;
    }

   /**
    * Copies into a new ArrayList, so later changes to the caller's list do not affect this group,
    * and vice versa.
    */
   public CaptchaGroup(List<? extends NamedTag> elements) {
      this.elements = new ArrayList<>(elements);
   }

   public CaptchaGroup() {
      elements = new ArrayList<>();
   }

   /**
    * Does not check for an existing child of the same name; the new one is appended and shadowed
    * by any earlier match.
    */
   public void addNode(String name, Tag tag) {
      addElement(new NamedTag(name, tag));
   }

   @Override
   public CaptchaGroup asGroup() {
      return this;
   }

   @Override
   public int getId() {
      return nodeId;
   }

   public void addElement(NamedTag element) {
      elements.add(element);
   }

   @Override
   public CaptchaEntry findEntry(String query) {
      // Linear scan in insertion order; the first element whose matches(query) is true wins.
      for (CaptchaEntry element : elements) {
         if (element.matches(query)) {
            return element.toEntry();
         }
      }

      // When nothing matches, an EncryptedText built from the query between two decoded strings is
      // returned in place of null, which equals relies on.
      return new EncryptedText(linkSite1(textKey, textSeedA ^ textSeedB) + query + linkSite2(textSuffixKey, suffixSeedA ^ suffixSeedB));
   }

   public String getPrefix() {
      return linkSite3(prefixKey, prefixSeedA ^ prefixSeedB);
   }

   /**
    * Appends the header details, then for each child a formatted line with the indent and the
    * name, then the child's own section.
    */
   @Override
   public void appendSection(StringBuilder out, String indent) {
      out.append(indent);
      appendDetails(out);

      for (NamedTag element : elements) {
         // The format string takes two arguments, the current indent and the child name, in that
         // order.
         out.append(String.format(linkSite4(flagBg, hashSeedA ^ hashSeedB), indent, element.getName()));
         // The child's indent is this indent plus a decoded step string, so each nesting level
         // indents once more.
         element.tag.appendSection(
            out,
            indent + linkSite5(indexMask & indexFlag, indexSeed)
         );
      }
   }

   @Override
   public String describeHeader() {
      return linkSite6(hashKey, hashSeed);
   }

   @Override
   public boolean isFlagged() {
      // The result comes only from a static field, not from whether this group has any children.
      return hasElements != 0;
   }

   /**
    * Reads named entries until one reports itself as a terminator, which is discarded; any other
    * entry must be a NamedTag or the cast throws ClassCastException.
    */
   public static Tag readGroup(DataInputStream dis) {
        CaptchaGroup group = new CaptchaGroup();

        while (true) {
            CaptchaEntry tmp = NamedTag.readNamedTag(dis);
            if (tmp.isTerminator()) {
                break;
            }

            group.addElement((NamedTag) tmp);
        }

        return group;
    }

   /**
    * Each child writes its own type, name and payload, and a single trailing byte from prefixText
    * closes the list.
    */
   @Override
   public void writeTo(DataOutputStream writer) throws IOException {
      for (CaptchaEntry element : elements) {
         element.writeTo(writer);
      }

        writer.writeByte(prefixText);
   }

   public int size() {
      return elements.size();
   }

   public boolean isEmpty() {
      return elements.isEmpty();
   }

   @Override
   public void putEntry(String key, CaptchaEntry value) {
      // Entries cannot be added through this method; it fails with an Error, so use addNode or
      // addElement instead.
      throw new Error();
   }

   @Override
   public Iterator<NamedTag> iterator() {
      // Returns the list's own iterator, so remove through it changes this group.
      return elements.iterator();
   }

   /**
    * Order-insensitive comparison: every child name of each group must look up to an equal tag in
    * the other. The boolean results come from static int fields compared with zero.
    */
   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return equalsSameResult != 0;
      } else if (!(other instanceof CaptchaGroup)) {
         return equalsTypeMismatchResult != 0;
      } else {
         CaptchaGroup group = (CaptchaGroup)other;

         // Checks that each of this group's children is present and equal in the other; a missing
         // name compares the fallback EncryptedText against the tag.
         for (NamedTag element : elements) {
            if (!group.findEntry(element.getName()).equals(element.tag)) {
               return equalsMissingResult != 0;
            }
         }

         // The reverse pass catches children the other group has that this one lacks; without it a
         // group would equal any superset of itself.
         for (NamedTag element : group.elements) {
            if (!this.findEntry(element.getName()).equals(element.tag)) {
               return equalsExtraResult != 0;
            }
         }

         return equalsDefaultResult != 0;
      }
   }

   /**
    * XOR of child hashes from baseHash does not depend on order, matching equals. Two children
    * with equal hashes cancel out, since h ^ h is 0.
    */
   @Override
   public int hashCode() {
      int hash = baseHash;

      for (NamedTag element : elements) {
         hash ^= element.hashCode();
      }

        return hash;
   }

    /**
     * Skips a serialized group without keeping anything: a zero type byte ends it, and an
     * IOException ends it quietly.
     */
    static void skipEntries(DataInputStream dis) {
        try {
            while (true) {
                byte tmp = dis.readByte();
                if (tmp == (byte) 0) {
                    break;
                }

                // TagReader.read consumes the part before the payload, then skipPayload skips the
                // payload for the type just read.
                TagReader.read(dis);
                Tag.skipPayload(tmp, dis);

            }
        } catch (IOException e) {
        }
    }
static {
      // Both arrays must exist before initEncodedStrings writes into encodedStrings and before a
      // caches into decodedStrings.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
   }

    // Each link site resolves its call site once and caches it (or the linkage failure) in its cell.
    private static String linkSite0(int index, long key) {
        // Cell 0 belongs to this site; cell 1 holds the bootstrap handle and cells 2 to 7 belong
        // to linkSite1 to linkSite6.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap is called with a lookup, a name and the (int, long) to String
                // type, and must return a CallSite of exactly that type.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored, so every later call rethrows the same error without
                // retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the int and long arguments and the String cast to match siteType
            // exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes any throwable from the target through unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves, once, the static bootstrap method of type bootstrapType shared by all seven link
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaGroup.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so the cell can
                // cache them.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape required of the bootstrap method.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The shape every link site invokes: (int, long) to String, matching the signature of a.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same scheme as linkSite0, using cell 2.
     */
    private static String linkSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 3.
     */
    private static String linkSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 4.
     */
    private static String linkSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 5.
     */
    private static String linkSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 6.
     */
    private static String linkSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 7.
     */
    private static String linkSite6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One immutable cell per link slot, holding either a resolved value or the LinkageError from
     * trying to resolve it.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
            CallSiteLinker linker = new CallSiteLinker(value, error);
            // compareAndSet keeps only the first cell stored; a thread that loses the race reads
            // back the winner, so all callers share one result.
            cells.compareAndSet(cell, null, linker);
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure on every access instead of returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method and checks its result; arguments[2] must be the expected
         * MethodType.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one, before any
                // caller can invoke it.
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
         * Runs a bootstrap that yields a value instead of a call site, after checking it takes at
         * least two parameters with a Lookup first.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity over the class in arguments[2] casts the bootstrap result to that type,
                // throwing ClassCastException if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError that the JVM would raise for the same
         * failure.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback when the exception is none of the three
            // kinds tested below.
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
            // The cause is the original exception's cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same undeclared rethrow as the outer rethrow, so link sites can pass on checked
         * throwables from the decoder.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
