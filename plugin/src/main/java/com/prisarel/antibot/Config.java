/*
 * Keeps a tree of configuration values in insertion order, where each section maps keys to plain
 * values or to child sections and may have a parent section that supplies fallback values. A path
 * containing the separator is split at its first occurrence: getOrCreateSection picks or creates
 * the child named by the prefix, and relativePath gives the rest, so get and set recurse one level
 * per segment. getValue and getSection first read the parent's value at the same path and then use
 * it as the default for this section's own entry. While the tree is built, a null key is replaced
 * by a string from a lazily linked MutableCallSite whose target decrypts a Base64 entry and caches
 * the result.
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
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class Config {
   /**
    * The fallback source: getRaw asks it for the same path, and each child section gets the
    * parent's matching section, so fallback lookups follow the tree; null means there is no
    * fallback.
    */
   private final Config parent;
   /**
    * This map is package-private and mutable, and get can insert into it when a section default is
    * used.
    */
   final Map<String, Object> value;
   private static int rootKeyIndex = 0 >>> 7 | 0 << -7;
   private static long decryptKey;
   private static long decryptMask;
   private static int pathSeparator;
   private static int rootIndex;
   private static int zeroIndex;
   private static int nestedSeparator;
   private static int notFoundIndex;
   private static int nestedOffset;
   private static int existsResult;
   private static int missingResult;
   private static int trueResult;
   private static int falseResult;
   private static int cacheSize;
   private static int keyCount;
   private static int charCode;
   private static String[] decodedCache;
   private static String[] encodedStrings;
   private static long keySeed;
   private static final char separatorChar;

   /**
    * Copies the map entry by entry. Nested maps become child Configs whose parent is the parent's
    * section under the same key, so the loaded tree lines up with its fallback tree.
    */
   Config(Map<?, ?> section, Config parent) {
      this.value = new LinkedHashMap<>();
      this.parent = parent;
      Iterator iterator = section.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry entry = (Entry)iterator.next();
         // Calling toString on a null key would throw, so a null key is replaced by the string
         // callSiteString returns for rootKeyIndex, which links the call site on first use.
         String key = entry.getKey() == null ? callSiteString(rootKeyIndex, decryptKey ^ decryptMask) : entry.getKey().toString();
         if (entry.getValue() instanceof Map) {
            this.value.put(key, new Config((Map)entry.getValue(), parent == null ? null : parent.getSection(key)));
         } else {
            this.value.put(key, entry.getValue());
         }
      }

   }

   private Config(Config parent) {
      // Creates an empty section with only a fallback parent, which getSection and
      // getOrCreateSection need.
      this(new LinkedHashMap(), parent);
   }

   public Object getRaw(String path) {
      // With no parent there is no fallback, and callers get null.
      return this.parent == null ? null : this.parent.getValue(path);
   }

   public Object getValue(String path) {
      // Checks this section's own entry first and uses the parent's value at the same path as the
      // default, so a path missing here but held by the parent returns the parent's value.
      return this.get(path, this.getRaw(path));
   }

   public Config getSection(String path) {
      Object result = this.getRaw(path);
      // When the parent has no section at path, the default is an empty section backed by the
      // parent's sub-section. Because get stores a Config default when it finds nothing, the first
      // call keeps that section, and later calls return the same object.
      return (Config)this.get(path, (Object)(result instanceof Config ? result : new Config(this.parent == null ? null : this.parent.getSection(path))));
   }

   private String relativePath(String path) {
      // nestedSeparator is set from the same expression as pathSeparator, so relativePath and
      // getOrCreateSection cut at the same character; nestedOffset is added so the remainder
      // starts after the separator.
      int pathSeparatorIndex = path.indexOf(nestedSeparator);
      return pathSeparatorIndex == notFoundIndex ? path : path.substring(pathSeparatorIndex + nestedOffset);
   }

   public boolean getBoolean(String path) {
      Object result = this.getRaw(path);
      // The result depends only on whether the own value or the parent's value at path is a Config
      // section; the lowest bit of the chosen constant becomes the boolean.
      boolean resultOf = this.getValue(path) instanceof Config || result instanceof Config;
      return resultOf ? (trueResult & 1) != 0 : (falseResult & 1) != 0;
   }

   public <T> T get(String path, T def) {
      // An undotted path resolves to this section itself. Otherwise the first child is created if
      // it is absent, so a read can add empty sections.
      Config section = this.getOrCreateSection(path);
      Object value;
      if (section == this) {
         value = this.value.get(path);
      } else {
         // Recurses with the remainder and passes def down, so the deepest section applies the
         // same null handling.
         value = section.get(this.relativePath(path), def);
      }

      if (value == null && def instanceof Config) {
         // A section default is stored so the caller gets a section that stays attached to the
         // tree; other defaults are returned without being stored.
         this.value.put(path, def);
      }

      return value != null ? (T)value : def;
   }

   public List<?> getList(String path, List<?> def) {
      Object value = this.get(path, def);
      // A value of any other type also falls back to def.
      return value instanceof List ? (List<?>)value : def;
   }

   public Collection<String> getKeys() {
      // Returns a copy of this level's keys only, in insertion order; nested keys are not
      // flattened, and changing the returned set does not change the section.
      return new LinkedHashSet<>(this.value.keySet());
   }

   public boolean contains(String path) {
      // A key counts as present only when its own value is non-null; the parent is not consulted
      // here.
      return this.get(path, (Object)null) != null ? (existsResult & 1) != 0 : (missingResult & 1) != 0;
   }

   public void set(String path, Object value) {
      if (value instanceof Map) {
         // Maps are turned into sections linked to the parent's matching section, the same way the
         // constructor treats nested maps.
         value = new Config((Map)value, this.parent == null ? null : this.parent.getSection(path));
      }

      Config section = this.getOrCreateSection(path);
      if (section == this) {
         // Setting null deletes the key instead of storing a null value.
         if (value == null) {
            this.value.remove(path);
         } else {
            this.value.put(path, value);
         }
      } else {
         section.set(this.relativePath(path), value);
      }

   }

   private Config getOrCreateSection(String path) {
      // Only the first separator decides the child; any later separators are left for the
      // recursive call in get or set.
      int pointIndex = path.indexOf(pathSeparator);
      if (pointIndex == rootIndex) {
         return this;
      } else {
         String name = path.substring(zeroIndex, pointIndex);
         Object section = this.value.get(name);
         if (section == null) {
            // Creates the missing child with the parent's same-named section as its fallback, so
            // writing a nested path into an empty section builds the intermediate section first.
            this.value.put(name, section = new Config(this.parent == null ? null : this.parent.getSection(name)));
         }

         // If a non-section value is already stored under that name, this cast throws
         // ClassCastException.
         return (Config)section;
      }
   }

   // The name is fixed: the call-site bootstrap looks this method up as "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key comes from the call argument XORed with two fixed constants, so a given
      // argument always yields the same key.
      key = key ^ 0x49L ^ 0xe9de32cf36053acdL;
      // Each index is decrypted only once; later calls return the cached string.
      if (decodedCache[index] == null) {
         Cipher decoder;
         SecretKeyFactory keyFactory;
         try {
            decoder = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to get the cipher or the key factory is reported as a RuntimeException
            // with a decoded message instead of the checked exception.
            throw new RuntimeException(CipherErrorStrings.decode("", (byte)73, 65));
         }

         byte[] keyBytes = new byte[8];
         // Builds the eight key bytes big-endian: byte 0 is the top eight bits, and each loop step
         // shifts the next byte to the top before taking it, so 0x0102030405060708L gives the
         // bytes 01 through 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and every entry is decrypted with the same fresh
         // eight-byte IV array.
         decoder.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text, which is decoded to bytes before decryption; the
         // plaintext is read as UTF-8.
         decodedCache[index] = new String(decoder.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   /**
    * Returns a MutableCallSite whose target is this class's static decoding method, adapted with
    * asType to the type the call site requests; Linkage.link later checks that this type matches
    * exactly.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The method type is read from a descriptor string produced by ErrorMessageDecoder and
         // resolved with this class's loader.
         MethodHandle target = lookup.findStatic(Config.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decode("", (byte)110, 70), Config.class.getClassLoader()));
         target = target.asType(type);
         MutableCallSite callSite = new MutableCallSite(target);
         return callSite;
      } catch (Exception e) {
         // A lookup or adaptation failure becomes a RuntimeException whose message includes the
         // call-site name and type.
         throw new RuntimeException(FieldNameStrings.decode("", (byte)110, 65) + name + BootstrapErrorStrings.decode("", (byte)110, 69) + type.toString(), e);
      }
   }

   static {
      decryptKey = Long.reverse(5251182826900571238L);
      decryptMask = Long.reverse(-7926335344172072960L);
      pathSeparator = Integer.reverse(1946157056);
      rootIndex = Integer.reverse(-1);
      zeroIndex = Integer.reverse(0);
      nestedSeparator = Integer.reverse(1946157056);
      notFoundIndex = Integer.reverse(-1);
      nestedOffset = Integer.reverse(Integer.MIN_VALUE);
      existsResult = 1048576 >>> 148 | 1048576 << -148;
      missingResult = 0 >>> 39 | 0 << -39;
      trueResult = 4 >>> 2 | 4 << -2;
      falseResult = 0 >>> 203 | 0 << -203;
      // cacheSize and keyCount size the two arrays that a indexes with the same index.
      cacheSize = 1 >>> 160 | 1 << -160;
      keyCount = Integer.reverse(Integer.MIN_VALUE);
      charCode = 1472 >>> 229 | 1472 << -229;
      decodedCache = new String[cacheSize];
      encodedStrings = new String[keyCount];
      // initDecoder writes encodedStrings[0], so it must run after both arrays exist; an exception
      // here makes Config's class initialization fail.
      initDecoder();
      separatorChar = (char)charCode;
   }

   private static void initDecoder() {
      try {
         // Prepares a cipher the same way as a, using keySeed as the key source.
         keySeed = 7359532777962732306L;
         long key = keySeed ^ 0xe9de32cf36053acdL;

         Cipher decoder = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         decoder.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With selectorCount at 1 the loop runs only once, so only case 0 runs and fills
         // encodedStrings[0] from EncodedStringSource.
         int selectorCount = 1;
         for(int selector = 0; selector < selectorCount; ++selector) {
            switch(selector) {
            case 0:
               encodedStrings[0] = EncodedStringSource.decode("", (byte)72, 65);
               break;
            case 1:
               encodedStrings[0] = ErrorFactory.decode("", (byte)72, 65);
               break;
            case 2:
               encodedStrings[0] = EncodedStringTable.decode("", (byte)72, 68);
               break;
            case 4:
               encodedStrings[0] = MethodNameStrings.decode("", (byte)72, 67);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         // rethrow lets the original throwable, checked or not, leave without being wrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is erased at runtime, so any Throwable is rethrown unchanged, while the
    * declared RuntimeException lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String callSiteString(int id, long bootstrapKey) {
      // Slot 0 caches the linked call site. A stored LinkageError is rethrown by get on every
      // later call instead of relinking.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Links with the bootstrap handle and the type (int, long) to String, which must match
            // the invokeExact call below exactly.
            linked = Linkage.store(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.store(0, null, error);
         }
      }

      try {
         // invokeExact requires the int and long arguments and the String cast to match
         // decodeType; any throwable from the target passes out unchanged through pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, bootstrapKey);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches a handle to this class's bootstrap-shaped static method. Reflective failures
      // are turned into LinkageError so they are cached like any other linkage failure.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.store(1, MethodHandles.lookup().findStatic(Config.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.store(1, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Takes a Lookup, a String and a MethodType and returns Object, the parameter shape the JVM
      // uses for call-site bootstrap methods.
      return MethodType.methodType(Object.class, parameterTypes);
   }

   private static MethodType decodeType() {
      Class[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameterTypes);
   }

   /**
    * Holds one slot's result for lazy linking, either a value or an error; a slot is never
    * replaced once it is set.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage store(int slot, Object value, LinkageError error) {
         // Only the first store for a slot takes effect, and the return reads the slot, so racing
         // callers all use the winning result.
         cells.compareAndSet(slot, null, new Linkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object link(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            // The bootstrap result must be a CallSite whose target type equals args[2], the
            // requested MethodType. Errors pass through, and any other throwable becomes a
            // BootstrapMethodError.
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Accepts only bootstraps that take at least two parameters with a Lookup first. The
            // result is passed through an identity handle for the class in args[2], which checks
            // it against that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         // A LinkageError cause is reused directly. Otherwise the type of the reflective exception
         // picks the matching Error, such as NoSuchMethodError for NoSuchMethodException, with
         // IncompatibleClassChangeError for any other kind. The new error's cause is the original
         // cause if there is one, or else the exception itself.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Performs the same unchecked rethrow as rethrow and is used by callSiteString.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
