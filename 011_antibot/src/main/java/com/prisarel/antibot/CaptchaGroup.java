/*
 * Represents one named group of captcha entries that can be sent as a configuration-state packet,
 * either as a name with an entry list or as one NBT compound, depending on the protocol version.
 * The static initializer fills the cipher-text slots first, then builds a shared instance and
 * several group lists from tag trees in CaptchaConstants. The text labels used by toString and
 * createGroups come from the decryptSiteN methods. Each of these lazily links a MutableCallSite
 * through bootstrap onto a(), which decrypts one slot and caches it. Linkage keeps each linked
 * site, or its failure, in one shared atomic array, so the first stored result for a cell is
 * reused by every later call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.CompoundTag;
import com.prisarel.antibot.captcha.cipher.NamedTag;
import com.prisarel.antibot.captcha.cipher.Tag;
import io.netty.buffer.ByteBuf;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaGroup implements Packable {
   private static int seedO;
   private static int timeSeedB;
   private static long limitTable;
   private static long seedP;
   private static int defaultThreshold;
   public static final List<CaptchaGroup> cipherKeySeed;
   /**
    * Holds the decrypted text for each slot, filled lazily by a(); a null entry means that slot
    * has not been decrypted yet.
    */
   private static String[] decryptedStringCache;
   private static long seedH;
   private static int intTableIndexE;
   private static int seedJ;
   private static int emptyArrayLength;
   private static long keyByteT;
   /**
    * Whole-group NBT compound, used only by the older write branch; groups built by createGroups
    * leave it null.
    */
   private final CompoundTag group;
   private static long seedD;
   private static int listSizeHint;
   public static final List<CaptchaGroup> seedG;
   private static long cipherSeed;
   /**
    * Rotating zero by any amount gives 0, and offsetMask is -1 rotated (still -1), so createGroups
    * passes index 0 & -1 = 0 to decryptSite4.
    */
   private static int zeroOffset = 0 >>> 169 | 0 << -169;
   private static int timeSeedA;
   private static int maskAll;
   private static long intSeedN;
   private static int intSeedG;
   public static final List<CaptchaGroup> intSeedF;
   public static final CaptchaGroup counters;
   /**
    * Entries sent in order by the newer write branch; the shared counters instance leaves this
    * null.
    */
   private final CaptchaEntry[] secondFilter;
   private static int offsetMask = -1 >>> 65 | -1 << ~65 + 1;
   private static long longSeedF;
   private static long intSeedI;
   /**
    * Base64 cipher text per slot, indexed the same way as decryptedStringCache; initStrings fills
    * it.
    */
   private static String[] firstFilter;
   public static final List<CaptchaGroup> partList;
   /**
    * Name written ahead of the entries on the newer branch; null for the shared counters instance.
    */
   private final String groupName;
   private static int seedS;
   private static long zeroFlag;
   public static final List<CaptchaGroup> groupList;

   static {
      // Reversing the bits of zero gives 0, so write's entry loop starts at the first element.
      defaultThreshold = Integer.reverse(0);
      seedJ = Integer.reverse(0);
      seedD = Long.reverse(-3063036233478611155L);
      // The pattern x >>> n | x << -n rotates right by n mod 32; here 1048576 is 2^20 and 244 mod
      // 32 is 20, so the result is 1, the slot decryptSite5 reads in createGroups.
      emptyArrayLength = 1048576 >>> 244 | 1048576 << ~244 + 1;
      longSeedF = Long.reverse(-3063036233478611155L);
      // Reversing 2^30 gives 2^1 = 2, the slot decryptSite6 reads.
      intSeedG = Integer.reverse(1073741824);
      seedH = Long.reverse(-901308412340773075L);
      intSeedI = Long.reverse(2738188573441261568L);
      // 12582912 is 3 << 22 and 86 mod 32 is 22, so the rotation gives 3, the first slot used by
      // toString; listSizeHint (4), seedO (5) and maskAll & seedS (6 & -1 = 6) supply the next
      // three.
      timeSeedB = 12582912 >>> 86 | 12582912 << -86;
      zeroFlag = Long.reverse(-3063036233478611155L);
      listSizeHint = 4194304 >>> 148 | 4194304 << -148;
      intSeedN = Long.reverse(-3063036233478611155L);
      seedO = (167772160 >>> 57 | 167772160 << ~57 + 1) & ~0;
      seedP = Long.reverse(-901308412340773075L);
      limitTable = Long.reverse(2738188573441261568L);
      maskAll = Integer.reverse(1610612736);
      seedS = Integer.reverse(-1);
      keyByteT = Long.reverse(-3063036233478611155L);
      intTableIndexE = Integer.reverse(-536870912);
      timeSeedA = (917504 >>> 17 | 917504 << ~17 + 1) & ~0;
      // Reversing -536870912 (top three bits set) gives 7, and timeSeedA below rotates 7 << 17
      // back to 7, so both arrays have seven slots, matching indices 0 to 6 filled by initStrings.
      decryptedStringCache = new String[intTableIndexE];
      firstFilter = new String[timeSeedA];
      // Must run before the instances below are built, because createGroups resolves its lookup
      // keys through a(), which reads firstFilter.
      initStrings();
      // Keeps only the versioned compound and no name or entries, so this instance is meant for
      // the older NBT branch of write.
      counters = new CaptchaGroup(CaptchaConstants.versionedTags.forVersion(ProtocolDirection.CODEC_VERSION), null, null);
      cipherKeySeed = createGroups(CaptchaConstants.versionedTags.forVersion(ProtocolDirection.CODEC_VERSION));
      groupList = createGroups(CaptchaConstants.groupTag);
      partList = createGroups(CaptchaConstants.partTag);
      intSeedF = createGroups(CaptchaConstants.seedFTag);
      seedG = createGroups(CaptchaConstants.seedGTag);
   }

   @Override
   public String toString() {
      // Each label comes from a different call site (slots 3, 4, 5 and 6), and Arrays.deepToString
      // prints a null entry array as "null" rather than failing.
      return decryptSite0(timeSeedB, zeroFlag) + this.getGroup() + decryptSite1(listSizeHint, intSeedN) + this.getGroupName() + decryptSite2(seedO, seedP ^ limitTable) + Arrays.deepToString(this.getEntries()) + decryptSite3(maskAll & seedS, keyByteT);
   }

   // Bootstrap method that binds each string call site to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up the static decrypt method by name and descriptor, then adapts it with asType
         // to the exact call-site type, so invokeExact in decryptSiteN matches.
         return new MutableCallSite(lookup.findStatic(CaptchaGroup.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.reveal("", (byte)126, 69), CaptchaGroup.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup failure is wrapped together with the requested name and type so linkage
         // errors show which site failed.
         throw new RuntimeException(LiteralDecoderTwo.decrypt("", (byte)126, 66) + name + LiteralDecoderSeven.decode("", (byte)126, 65) + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller key with two fixed values; a different key gives a different cipher key
      // and so different output for the same slot.
      long seed = key ^ 100L ^ 0xf582744a2735f8b9L;
      // The cache check is what makes repeated calls for a slot cheap: decryption happens only
      // while the slot is null.
      if (decryptedStringCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFac;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.reveal("", (byte)100, 69));
         }

         // Splits the 64-bit seed into eight big-endian bytes; for example a seed of
         // 0x0102030405060708 gives bytes 01 through 08, since byte i is (seed << 8i) >>> 56.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and the DES key spec uses
         // the eight bytes built above.
         cipher.init(2, keyFac.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored slot text is Base64 first, so it is decoded before doFinal, and the plain
         // bytes are read as UTF-8.
         decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(firstFilter[index])), StandardCharsets.UTF_8);
      }

      return decryptedStringCache[index];
   }

   @Override
   public PacketState getState() {
      return PacketState.CONFIGURATION;
   }

   @Override
   public void write(ByteBuf buf, ProtocolDirection protocol) {
      // Newer protocols get a name, a VarInt count and each entry in order, while older ones get
      // the single compound; each instance only has the fields for one of these branches.
      if (protocol.isAtLeast(ProtocolDirection.ENTRY_FORMAT)) {
         ByteBufWriter.writeString(buf, this.groupName);
         ByteBufWriter.writeVarInt(buf, this.secondFilter.length);
         CaptchaEntry[] entries = this.secondFilter;
         int length = entries.length;

         for (int index = defaultThreshold; index < length; ++index) {
            entries[index].write(buf);
         }
      } else {
         // Sends the whole compound; the null argument is passed straight through to
         // ByteBufWriter.
         ByteBufWriter.writeNbtPacket(buf, this.group, null);
      }

   }

   public CaptchaGroup(CompoundTag group, String groupName, CaptchaEntry[] entries) {
      this.group = group;
      this.groupName = groupName;
      this.secondFilter = entries;
   }

   /**
    * Builds one decrypt cipher from the fixed cipherSeed and then fills the seven cipher-text
    * slots; any failure, checked or not, escapes unwrapped through rethrow and aborts class
    * initialization.
    */
   private static void initStrings() {
      try {
         cipherSeed = -5405768037492605233L;
         long seed = cipherSeed ^ 0xf582744a2735f8b9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         cipher.init(2, keyFac.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With count set to one, the loop body runs for step 0 alone, and that case fills slots 0
         // through 6.
         int count = 1;
         for (int step = 0; step < count; ++step) {
            switch (step) {
               case 0:
                  firstFilter[0] = CipherDecoder.unscramble("", (byte)84, 68);
                  firstFilter[1] = LiteralDecoderTwo.restore("", (byte)84, 70);
                  firstFilter[2] = MessageTextK.restore("", (byte)84, 70);
                  firstFilter[3] = MessageTextV.reveal("", (byte)84, 69);
                  firstFilter[4] = LabelDecoder.decode("", (byte)84, 65);
                  firstFilter[5] = LiteralDecoderTwo.unscramble("", (byte)84, 68);
                  firstFilter[6] = MessageTextK.decrypt("", (byte)84, 66);
                  break;
               case 1:
                  firstFilter[0] = MessageTextX.unmask("", (byte)84, 67);
                  firstFilter[1] = StringDecoderL.unscramble("", (byte)84, 68);
                  firstFilter[2] = StringDecoderD.reveal("", (byte)84, 69);
                  firstFilter[3] = MessageTextD.decrypt("", (byte)84, 66);
                  firstFilter[4] = StringDecoderL.restore("", (byte)84, 70);
                  firstFilter[5] = MessageDecoder.reveal("", (byte)84, 69);
                  firstFilter[6] = ErrorMessageDecoder.restore("", (byte)84, 70);
                  break;
               case 2:
                  firstFilter[0] = LabelDecoder.decode("", (byte)84, 65);
                  break;
               default:
                  break;
               case 4:
                  firstFilter[0] = MessageTextX.decrypt("", (byte)84, 66);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public String getGroupName() {
      return this.groupName;
   }

   public CaptchaEntry[] getEntries() {
      return this.secondFilter;
   }

   public CompoundTag getGroup() {
      return this.group;
   }

   /**
    * Each named child of root becomes one group: its compound is looked up by name, the list under
    * the slot-0 key is read, and every element compound becomes a CaptchaEntry. That entry takes a
    * string under the slot-1 key and a compound under the slot-2 key. An empty root gives an empty
    * list.
    */
   public static List<CaptchaGroup> createGroups(CompoundTag root) {
      List<CaptchaGroup> groups = new ArrayList<>();

      for (NamedTag namedTag : root) {
         String name = namedTag.name;
         List<CaptchaEntry> entries = new ArrayList<>();

         for (Tag tag : root.findEntry(name).findEntry(decryptSite4(zeroOffset & offsetMask, seedD)).asList().values) {
            CompoundTag entry = tag.asCompound();
            entries.add(new CaptchaEntry(entry.findEntry(decryptSite5(emptyArrayLength, longSeedF)).asString(), entry.findEntry(decryptSite6(intSeedG, seedH ^ intSeedI)).asCompound()));
         }

         // seedJ is the bit reverse of zero, i.e. 0, so toArray allocates an array of the exact
         // size; these groups carry no compound and suit only the newer write branch.
         groups.add(new CaptchaGroup(null, name, entries.toArray(new CaptchaEntry[seedJ])));
      }

      return groups;
   }

   /**
    * Throws any Throwable unchanged by casting it to an inferred unchecked type, so checked
    * exceptions pass without wrapping; the RuntimeException return type only lets callers write
    * throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decryptSite0(int index, long key) {
      // Cell 0 caches this site; cells 2 to 7 serve decryptSite1 to decryptSite6, and cell 1 holds
      // the bootstrap handle.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Invokes bootstrap with a lookup, a name and the (int, long) -> String type; a
            // LinkageError is stored too, so later calls fail the same way without linking again.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the static types to match siteType exactly, which is why the result
         // is cast to String and the arguments stay int and long.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Resolves the bootstrap method itself once; reflective failures are turned into the
            // matching LinkageError so they can be cached like other linking errors.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaGroup.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches the bootstrap signature (Lookup, String, MethodType) -> Object that the findStatic
    * above expects.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Shared by every site; it must equal the target type, or Linkage.site rejects the call site.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSite1(int index, long key) {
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

   /**
    * Holds either a linked value or the error from linking it, one per cell of the shared array.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first of racing threads store its result, and reading the
         // cell back makes every caller use that same stored Linkage.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on each call, so a failed link keeps failing in the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals args[2]; non-Error failures become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters, then passes its result through an identity handle for type args[2], so a value
       * of the wrong type fails the cast.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * A cause that is already a LinkageError is returned as is; otherwise the exception type
       * picks the error, defaulting to IncompatibleClassChangeError, and the original cause is
       * kept.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow trick as rethrow, used by the call sites to pass target exceptions
       * through unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
