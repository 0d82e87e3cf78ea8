/*
 * ProtectedEntry is a FileLocator value that holds a name, base name (prefix), suffix, optional
 * alias, enabled flag and a list of KeyType entries, and gives them value-based equals and
 * hashCode. When it is built, the name and prefix are each rewritten with String.replace. The
 * target and replacement strings come from four resolver methods, each of which lazily links a
 * call site whose target is the static method a. Method a decrypts one entry of the
 * encryptedStrings table, which the static initializer fills, and caches the result. Linkage
 * stores each linked site, or the error from linking it, in a shared atomic array so that linking
 * happens once per cell.
 */
package com.prisarel.antibot;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProtectedEntry implements FileLocator {

   /**
    * The constructor that takes no enabled flag passes this value compared with zero.
    */
   private static int defaultEnabled = Integer.reverse(Integer.MIN_VALUE);
   /**
    * Each of these flags is set in the static block, and equals returns it compared with zero for
    * one outcome of the comparison.
    */
   private static int equalResult;
   private static int sameInstanceResult;
   private static int notInstanceResult;
   private static int cannotEqualResult;
   private static int enabledMismatchResult;
   private static int nameMismatchResult;
   private static int prefixMismatchResult;
   private static int suffixMismatchResult;
   private static int aliasMismatchResult;
   private static int entriesMismatchResult;
   /**
    * These constants are set in the static block and feed hashCode: a start value, a multiplier
    * per field, and a fixed term for each null field or each enabled state.
    */
   private static int hashSeed;
   private static int hashBase;
   private static int hashMultiplier1;
   private static int hashEnabledTrue;
   private static int hashEnabledFalse;
   private static int hashMultiplier2;
   private static int nullNameHash;
   private static int hashMultiplier3;
   private static int nullPrefixHash;
   private static int hashMultiplier4;
   private static int nullSuffixHash;
   private static int hashMultiplier5;
   private static int nullAliasHash;
   private static int hashMultiplier6;
   private static int nullEntriesHash;
   /**
    * Each int and long pair is an index and key passed to one resolver in the full constructor;
    * where two longs are used, their XOR is passed as the key.
    */
   private static int siteKeyIntA;
   private static long siteKeyLongA;
   private static int siteKeyIntB;
   private static long siteKeyLongB;
   private static long siteKeyLongC;
   private static int siteKeyIntC;
   private static long siteKeyLongD;
   private static long siteKeyLongE;
   private static int siteKeyIntD;
   private static long siteKeyLongF;
   private static long siteKeyLongG;
   private static long stringKeySeed;
   /**
    * These counts size the two string tables; the decrypted table starts all null and fills one
    * slot per first lookup.
    */
   private static int decryptedCount;
   private static int encryptedCount;
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private final boolean enabled;
   @Nullable
   private final String alias;
   private final List<KeyType> entries;
   private final String prefix;
   private final String suffix;
   private final String name;

   static {
      siteKeyIntA = (0 >>> 133 | 0 << ~133 + 1) & ~0;
      siteKeyLongA = Long.reverse(-259618326477839847L);
      siteKeyIntB = Integer.reverse(Integer.MIN_VALUE);
      siteKeyLongB = Long.reverse(-403733514553695719L);
      siteKeyLongC = Long.reverse(432345564227567616L);
      siteKeyIntC = (8388608 >>> 246 | 8388608 << ~246 + 1) & ~0;
      siteKeyLongD = Long.reverse(-403733514553695719L);
      siteKeyLongE = Long.reverse(432345564227567616L);
      siteKeyIntD = Integer.reverse(-1073741824);
      siteKeyLongF = Long.reverse(-403733514553695719L);
      siteKeyLongG = Long.reverse(432345564227567616L);
      sameInstanceResult = (536870912 >>> 221 | 536870912 << -221) & ~0;
      notInstanceResult = Integer.reverse(0);
      cannotEqualResult = Integer.reverse(0);
      enabledMismatchResult = Integer.reverse(0);
      nameMismatchResult = (0 >>> 176 | 0 << -176) & ~0;
      prefixMismatchResult = (0 >>> 31 | 0 << -31) & ~0;
      suffixMismatchResult = Integer.reverse(0);
      aliasMismatchResult = (0 >>> 163 | 0 << -163) & ~0;
      entriesMismatchResult = Integer.reverse(0);
      equalResult = Integer.reverse(Integer.MIN_VALUE);
      hashSeed = (483328 >>> 205 | 483328 << ~205 + 1) & ~0;
      hashBase = (4194304 >>> 54 | 4194304 << ~54 + 1) & ~0;
      hashMultiplier1 = (966656 >>> 206 | 966656 << ~206 + 1) & ~0;
      hashEnabledTrue = (20224 >>> 8 | 20224 << ~8 + 1) & ~0;
      hashEnabledFalse = -1040187392 >>> 185 | -1040187392 << -185;
      hashMultiplier2 = 59 >>> 0 | 59 << ~0 + 1;
      nullNameHash = Integer.reverse(-738197504);
      hashMultiplier3 = 61865984 >>> 148 | 61865984 << ~148 + 1;
      nullPrefixHash = Integer.reverse(-738197504);
      hashMultiplier4 = Integer.reverse(-603979776);
      nullSuffixHash = Integer.reverse(-738197504);
      hashMultiplier5 = Integer.reverse(-603979776);
      nullAliasHash = Integer.reverse(-738197504);
      hashMultiplier6 = -1073741810 >>> 222 | -1073741810 << ~222 + 1;
      nullEntriesHash = 43 >>> 192 | 43 << -192;
      decryptedCount = Integer.reverse(536870912);
      encryptedCount = Integer.reverse(536870912);
      // The arrays must be allocated before initStrings runs, because initStrings writes into
      // encryptedStrings by index.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   /**
    * Subclasses can override this so that equals fails in both directions when the other side
    * refuses the comparison.
    */
   protected boolean canEqual(Object other) {
      return other instanceof ProtectedEntry;
   }

   @Override
   public String getBaseName() {
      return this.prefix;
   }

   @Override
   public List<KeyType> getProperties() {
      return this.entries;
   }

   @Override
   public String getSuffix() {
      return this.suffix;
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   // Fills the encrypted string table; only the first round is ever run
   private static void initStrings() {
      try {
         stringKeySeed = -7474048420711913889L;
         // This key is computed and split into bytes for a cipher here, but the strings stored
         // below are produced by the String helpers and not by this cipher.
         long key = stringKeySeed ^ 0x2218d0b2b5d561eL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = StringMask.unmask("", (byte) 0, 65);
                  encryptedStrings[1] = StringVault.decode("", (byte) 0, 70);
                  encryptedStrings[2] = StringScrambler.unscramble("", (byte) 0, 66);
                  encryptedStrings[3] = StringSealer.decode("", (byte) 0, 70);
                  break;
               case 1:
                  encryptedStrings[0] = StringShuffler.decode("", (byte) 0, 70);
                  encryptedStrings[1] = StringFolder.unwrap("", (byte) 0, 68);
                  encryptedStrings[2] = StringRotor.decode("", (byte) 0, 70);
                  encryptedStrings[3] = StringWeaver.decode("", (byte) 0, 70);
                  break;
               case 2:
                  encryptedStrings[0] = StringPacker.unwrap("", (byte) 0, 68);
                  break;
               case 4:
                  encryptedStrings[0] = StringWeaver.unscramble("", (byte) 0, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // This passes any failure out unchecked, so a problem here surfaces while the class is
         // initialized.
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; looked up by name from bootstrapSite
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants; the eight bytes below are then taken from
      // this value, highest byte first.
      long mixedKey = key ^ 0x60L ^ 0x2218d0b2b5d561eL;
      // Only the first call per index decrypts; later calls return the cached string and ignore
      // the key they were given.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringLock.unmask("", (byte) 11, 65));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);
         // (mixedKey << 8*i) >>> 56 drops the i highest bytes and keeps the next one, e.g.
         // 0x0102030405060708 gives the bytes 01 through 08 in order.
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, then decrypted, then read as UTF-8 before it is
         // cached.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
               StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   @Override
   public int hashCode() {
      // Each step multiplies the running value by a per-field constant and adds that field's hash,
      // or a fixed constant when it is null.
      int seed = hashSeed;
      int result = hashBase;
      int enabledHash = this.isEnabled() ? hashEnabledTrue : hashEnabledFalse;
      result = result * hashMultiplier1 + enabledHash;
      String name = this.getName();
      result = result * hashMultiplier2 + (name == null ? nullNameHash : name.hashCode());
      String prefix = this.getBaseName();
      result = result * hashMultiplier3 + (prefix == null ? nullPrefixHash : prefix.hashCode());
      String suffix = this.getSuffix();
      result = result * hashMultiplier4 + (suffix == null ? nullSuffixHash : suffix.hashCode());
      String alias = this.getAlias();
      result = result * hashMultiplier5 + (alias == null ? nullAliasHash : alias.hashCode());
      // Every term comes from a field that equals also compares, so two entries that equals
      // accepts always produce the same hash.
      List<KeyType> entries = this.getProperties();
      result = result * hashMultiplier6 + (entries == null ? nullEntriesHash : entries.hashCode());
      return result;
   }

   @Override
   public String getName() {
      return this.name;
   }

   public ProtectedEntry(String name, String prefix, String suffix, @Nullable String alias, KeyType ... keys) {
      // The enabled state is taken from defaultEnabled compared with zero.
      this(name, prefix, suffix, alias, defaultEnabled != 0, keys);
   }

   @Override
   @Nullable
   public String getAlias() {
      return this.alias;
   }

   @Override
   public boolean equals(Object o) {
      // The checks run in a fixed order: identity, type, canEqual, enabled, name, base name,
      // suffix, alias, then entries; the first that decides returns its flag.
      if (o == this) {
         return sameInstanceResult != 0;
      } else if (!(o instanceof ProtectedEntry)) {
         return notInstanceResult != 0;
      } else {
         ProtectedEntry other = (ProtectedEntry)o;
         // Null fields match only null fields; non-null ones use equals, so entries are compared
         // as lists, element by element.
         return !other.canEqual(this) ? cannotEqualResult != 0 : (this.isEnabled() != other.isEnabled() ? enabledMismatchResult != 0 : ((this.getName() == null ? other.getName() != null : !this.getName().equals(other.getName())) ? nameMismatchResult != 0 : ((this.getBaseName() == null ? other.getBaseName() != null : !this.getBaseName().equals(other.getBaseName())) ? prefixMismatchResult != 0 : ((this.getSuffix() == null ? other.getSuffix() != null : !this.getSuffix().equals(other.getSuffix())) ? suffixMismatchResult != 0 : ((this.getAlias() == null ? other.getAlias() != null : !this.getAlias().equals(other.getAlias())) ? aliasMismatchResult != 0 : ((this.getProperties() == null ? other.getProperties() != null : !this.getProperties().equals(other.getProperties())) ? entriesMismatchResult != 0 : equalResult != 0))))));
      }
   }

   // Bootstrap for the string call sites: binds them to the static decryption method
   private static Object bootstrapSite(MethodHandles.Lookup lookup, String siteName, MethodType type) {
      try {
         // The static method is found by name and by a descriptor string, then adapted with asType
         // to the type the caller requested, because the returned site must match that type
         // exactly.
         return new MutableCallSite(lookup.findStatic(ProtectedEntry.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringShifter.unpack("", (byte) 38, 69),
                     ProtectedEntry.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The message carries the site name and requested type, and the lookup failure is kept as
         // the cause.
         throw new RuntimeException(StringMixer.decode("", (byte) 38, 70) + siteName
               + StringRotor.unshift("", (byte) 38, 67) + type.toString(), e);
      }
   }

   public ProtectedEntry(String name, String prefix, String suffix, @Nullable String alias, boolean enabled, KeyType ... keys) {
      // String.replace is called on name and prefix, so a null name or prefix throws
      // NullPointerException; the suffix and alias are stored unchanged.
      this.name = name.replace(resolveNameTarget(siteKeyIntA, siteKeyLongA),
            resolveNameReplacement(siteKeyIntB, siteKeyLongB ^ siteKeyLongC));
      this.prefix = prefix.replace(resolvePrefixTarget(siteKeyIntC, siteKeyLongD ^ siteKeyLongE),
            resolvePrefixReplacement(siteKeyIntD, siteKeyLongF ^ siteKeyLongG));
      this.suffix = suffix;
      this.alias = alias;
      this.enabled = enabled;
      // Arrays.asList returns a fixed-size list backed by the keys array, so changes a caller
      // makes later to an array it passed show through this list.
      this.entries = Arrays.asList(keys);
   }

   /**
    * The erased type parameter lets any Throwable, checked ones included, leave undeclared;
    * returning RuntimeException lets callers write throw rethrow(...) so the compiler sees the
    * path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 holds this site; the first call links it via the bootstrap handle in cell 1, and a
    * LinkageError is stored so that every later call throws that same error.
    */
   private static String resolveNameTarget(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact type (int,long)String, so the arguments stay primitive and
         // the result is cast to String.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Exceptions from the decryption target, including checked ones, leave unwrapped.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method that the four resolvers share; a reflective
    * failure is first turned into a matching LinkageError so that it can be cached and rethrown
    * like the others.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(ProtectedEntry.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * This matches bootstrapSite's parameters and return type, so the lookup in bootstrapHandle can
    * find it.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * This matches a's signature, which is the type each linked call site must expose.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as resolveNameTarget, using cell 2.
    */
   private static String resolveNameReplacement(int index, long key) {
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

   /**
    * Same scheme as resolveNameTarget, using cell 3.
    */
   private static String resolvePrefixTarget(int index, long key) {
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

   /**
    * Same scheme as resolveNameTarget, using cell 4.
    */
   private static String resolvePrefixReplacement(int index, long key) {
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

   // Lazily linked call sites and handles, one cell each
   private static final class Linkage {
      /**
       * There are five cells: 0, 2, 3 and 4 hold the sites for the four resolvers, and 1 holds the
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
         // Only a null cell is set, so when threads race the first stored result wins, and every
         // caller gets that stored result back instead of its own.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on every access, so a failed link keeps failing the same way
         // instead of being retried.
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * The arguments are the lookup, site name and requested type; arguments[2] is the requested
       * type, which the new site's target must equal.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first; otherwise this
            // fails before calling it.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through identity for the class in arguments[2] checks that it
            // fits that type.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error:
         // IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or by default
         // IncompatibleClassChangeError.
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
         // The new error's cause is the original cause if there is one, or else the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used by the resolvers so failures from invokeExact
       * leave as thrown.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

}
