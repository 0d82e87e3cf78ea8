/*
 * Wraps one configuration file on disk together with the parsed object that a shared static
 * ConfigAccessor built from it. It offers reads, writes, creation from a bundled resource, saving
 * and deletion on top of that pair. Each value lookup first checks isLoaded(), meaning data is
 * non-null, and otherwise returns null, the fallback or an empty set. putValue and setString first
 * try loadOrCreate(). setBackend must run before any instance is built from a bare name or touches
 * its data, because all parsing, saving and value access go through that one backend. Log and
 * toString texts come from an encrypted string table, fetched through call sites that
 * CallSiteLinker links once per cell and caches.
 */
package com.prisarel.antibot;

import java.io.File;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Serves both ValueSupplier and ValueReader by casting each Object key to String and delegating to
 * the typed path methods, so a key that is not a String fails with ClassCastException.
 */
public class ConfigFile implements ValueSupplier, ValueReader {
   /**
    * Plain-text cache filled lazily by a(); a slot stays null until first requested, and the
    * static block sizes it to readErrorTag, which is 10.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 ciphertexts, one per slot, filled once by loadStrings() and sized to readErrorSeed,
    * also 10.
    */
   private static String[] encryptedStrings;
   private static long cipherSeed;
   /**
    * Shared by every instance and null until setBackend runs, so any path that reaches the backend
    * before then throws NullPointerException.
    */
   private static ConfigAccessor backend;
   /**
    * Fixed at construction; data is null until a read() succeeds, and only a successful delete()
    * sets it back to null.
    */
   private final File file;
   private Object data;
   /**
    * Java masks int shift counts to 0..31. 2^23 >>> 215 becomes >>> 23, giving 1, and << -215
    * becomes << 9, which overflows to 0. The result is 1, so ConfigFile(String) loads at once.
    * This initializer runs before the static block.
    */
   private static int defaultAutoCreate = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;
   private static int defaultLoadFlag;
   private static int defaultFileLoadFlag;
   private static int createErrorTag;
   private static long keyLongB;
   private static long keyLongE;
   private static int loadErrorTag;
   private static long createErrorSeed;
   private static long keyLongD;
   private static int loadResult;
   private static int saveResult;
   private static int existsErrorTag;
   private static long existsErrorKey;
   private static long existsErrorSeed;
   private static int seedHigh;
   private static int seedMask;
   private static long createErrorKey;
   private static int deleteResult;
   private static int defaultWriteFlag;
   private static int defaultEnsureFlag;
   private static int createResult;
   private static int existsResult;
   private static int readResult;
   private static int loadErrorSeed;
   private static long keyLongC;
   private static long loadErrorKey;
   private static int errorTagMask;
   private static int errorTagFlag;
   private static long keyWordA;
   private static int readFailResult;
   private static int deleteMissingResult;
   private static int deleteErrorTag;
   private static long deleteErrorSeed;
   private static int deleteErrorMask;
   private static long deleteErrorKey;
   private static int deleteFailResult;
   private static int deleteOkResult;
   private static int isLoadedOk;
   private static int isLoadedMiss;
   private static int containsOkResult;
   private static int containsMissResult;
   private static int valueErrorMask;
   private static long valueErrorKey;
   private static long valueErrorSeed;
   private static int toStringMask;
   private static int toStringFlag;
   private static long toStringKey;
   private static int toStringSuffix;
   private static int readErrorTag;
   private static int readErrorSeed;

   public ConfigFile(String name) {
      // Goes through the (String, boolean) constructor, so the file is placed under
      // backend.getDirectory() and read immediately.
      this(name, defaultAutoCreate != 0);
   }

   /**
    * defaultLoadFlag works out to 1 in the static block, so this form also reads at construction.
    */
   public ConfigFile(String name, File directory) {
      this(name, directory, defaultLoadFlag != 0);
   }

   /**
    * The String is resolved as a child of the File, so ConfigFile("a.yml", dir, false) names
    * dir/a.yml without touching the disk.
    */
   public ConfigFile(String directory, File file, boolean loadOnly) {
      this(new File(file, directory), loadOnly);
   }

   /**
    * Needs setBackend to have run first, or backend.getDirectory() throws NullPointerException.
    */
   public ConfigFile(String directory, boolean loadOnly) {
      this(new File(backend.getDirectory(), directory), loadOnly);
   }

   /**
    * defaultFileLoadFlag is 1, so this constructor reads the file right away.
    */
   public ConfigFile(File file) {
      this(file, defaultFileLoadFlag != 0);
   }

   public ConfigFile(File file, boolean loadOnly) {
      this.file = file;
      // read() catches load errors, so a missing or unparsable file leaves data null instead of
      // failing the constructor.
      if (loadOnly) {
         this.read();
      }
   }

   /**
    * Static and unsynchronized: replacing it changes the backend used by every existing instance,
    * including for data objects loaded earlier.
    */
   public static void setBackend(ConfigAccessor backend) {
      ConfigFile.backend = backend;
   }

   public synchronized boolean create(String directory) {
      // defaultWriteFlag is 0, so create() extracts the resource when needed but does not reload
      // data.
      return this.createEntry(directory, defaultWriteFlag != 0);
   }

   public synchronized boolean ensure(String directory) {
      // defaultEnsureFlag is 1, because both shifts of 1 by 192 reduce to shifts by 0. ensure()
      // therefore re-reads the file afterwards, whether or not it was just created.
      return this.createEntry(directory, defaultEnsureFlag != 0);
   }

   // Copies the named resource to the file if it is missing, then optionally reloads it.
   private synchronized boolean createEntry(String file, boolean loadOnly) {
      // Existence is sampled once, and that same value picks the return value at the end.
      boolean exists = this.file.exists();
      if (!exists) {
         this.delete();

         try {
            FileOps.extractResource(file, this.file);
         } catch (IOException e) {
            // The IOException is wrapped unchecked, so callers of create or ensure get a
            // RuntimeException rather than false.
            throw new RuntimeException(e);
         }
      }

      if (loadOnly) {
         this.read();
      }

      // createResult is 1 and existsResult is 0, so the result is true only when the resource was
      // extracted during this call.
      return !exists ? (createResult & 1) != 0 : (existsResult & 1) != 0;
   }

   public boolean contains(@Nonnull String path) {
      return this.hasValue(path);
   }

   @Override
   public boolean containsKey(@Nonnull Object key) {
      return this.contains((String) key);
   }

   public boolean hasValue(String path) {
      // containsOkResult is 1 and containsMissResult is 0: the result is true only when data is
      // loaded and the backend reports the path. An unloaded file answers false instead of
      // throwing.
      return this.isLoaded() && backend.contains(this.data, path) ? (containsOkResult & 1) != 0 : (containsMissResult & 1) != 0;
   }

   public boolean isLoaded() {
      // isLoadedOk is 1 and isLoadedMiss is 0, so this is exactly data != null.
      return this.data != null ? (isLoadedOk & 1) != 0 : (isLoadedMiss & 1) != 0;
   }

   public synchronized boolean exists() {
      return this.file.exists();
   }

   public synchronized boolean read() {
      // A missing file is skipped without a log entry and returns readFailResult, which is 0.
      if (this.file.exists()) {
         try {
            // data is replaced only when load returns normally; on an exception the previous data
            // stays in place.
            this.data = backend.load(this.file);
            // readResult is Integer.reverse(Integer.MIN_VALUE), which is 1, so a successful load
            // reports true.
            return readResult != 0;
         } catch (Exception e) {
            // The message is readFailureHead + file + readFailureTail, called with int arguments 4
            // (loadErrorSeed) and 5 (errorTagMask 5 & errorTagFlag -1).
            Logger3.error(readFailureHead(loadErrorSeed, keyLongC ^ loadErrorKey) + this.file + readFailureTail(errorTagMask & errorTagFlag, keyWordA), e);
         }
      }

      return readFailResult != 0;
   }

   /**
    * What this does depends on state. With no data, it makes sure the file exists and reads it.
    * With data present, it saves data back to the file. So the first call loads, and later calls
    * persist changes.
    */
   public synchronized boolean loadOrCreate() {
      try {
         if (this.data == null) {
            // A false from FileOps.ensureFile becomes an IOException so it shares the logging path
            // below.
            if (!FileOps.ensureFile(this.file)) {
               throw new IOException(
                  ensureFailureHead(createErrorTag, keyLongB ^ keyLongE) + this.file + ensureFailureTail(loadErrorTag, createErrorSeed ^ keyLongD)
               );
            } else {
               this.read();
               // loadResult is 1, so true is returned even when read() logged a failure. putValue
               // and setString therefore recheck isLoaded() afterwards.
               return loadResult != 0;
            }
         } else {
            backend.save(this.data, this.file);
            // saveResult is 1, so a save that returns normally reports true.
            return saveResult != 0;
         }
      } catch (IOException e) {
         // Int arguments are 2 (existsErrorTag) and 3 (seedHigh 3 & seedMask -1).
         Logger3.error(loadOrCreateFailureHead(existsErrorTag, existsErrorKey ^ existsErrorSeed) + this.file + loadOrCreateFailureTail(seedHigh & seedMask, createErrorKey), e);
         // deleteResult is 0, so any IOException in either branch yields false after logging.
         return deleteResult != 0;
      }
   }

   public synchronized boolean delete() {
      // A missing file gives deleteMissingResult, which is 0, without logging, and data is left as
      // it was.
      if (!this.file.exists()) {
         return deleteMissingResult != 0;
      } else if (!this.file.delete()) {
         // Int arguments are 6 (deleteErrorTag) and 7 (deleteErrorMask). A failed delete keeps
         // data, so the loaded values stay usable.
         Logger3.warn(deleteFailureHead(deleteErrorTag, deleteErrorSeed) + this.file + deleteFailureTail(deleteErrorMask, deleteErrorKey));
         return deleteFailResult != 0;
      } else {
         this.data = null;
         // deleteOkResult is 1024 >>> 10 = 1, so true means a file existed and was removed.
         return deleteOkResult != 0;
      }
   }

   @Nullable
   public List<?> getListOrDefault(String path, @Nullable List<?> fallback) {
      // Nothing is read from disk here, so an unloaded file returns the fallback.
      if (this.isLoaded()) {
         List<?> list = backend.getList(this.data, path, fallback);
         // A null from the backend also maps to the fallback, so null comes back only when the
         // fallback is null.
         return list != null ? list : fallback;
      } else {
         return fallback;
      }
   }

   @Override
   @Nullable
   public List findListOrDefault(Object key, @Nullable List fallback) {
      return this.getListOrDefault((String) key, fallback);
   }

   @Nonnull
   public List<?> getObjectList(String path) {
      // Passing ListWrapper.emptyList as the fallback is what backs the @Nonnull promise instead
      // of a null result.
      return this.getListOrDefault(path, ListWrapper.emptyList);
   }

   @Override
   @Nonnull
   public List findObjectList(Object key) {
      return this.getObjectList((String) key);
   }

   @Nullable
   public List<String> getStringListOrDefault(String path, @Nullable List<String> fallback) {
      if (this.isLoaded()) {
         List<String> list = backend.getStringList(this.data, path, fallback);
         return list != null ? list : fallback;
      } else {
         return fallback;
      }
   }

   @Override
   @Nullable
   public List findStringListOrDefault(Object key, @Nullable List fallback) {
      return this.getStringListOrDefault((String) key, fallback);
   }

   @Nonnull
   public List<String> getStringList(String path) {
      // Same pattern as getObjectList, using ListWrapper.emptyStrings as the non-null fallback.
      return this.getStringListOrDefault(path, ListWrapper.emptyStrings);
   }

   @Override
   @Nonnull
   public List findStringList(Object key) {
      return this.getStringList((String) key);
   }

   public Object readValue(@Nonnull String path) {
      // An unloaded file gives null; otherwise whatever backend.get returns is passed through
      // unchanged.
      return this.isLoaded() ? backend.get(this.data, path) : null;
   }

   @Override
   public Object findValue(@Nonnull Object key) {
      return this.readValue((String) key);
   }

   @Override
   public <T> T getData() {
      // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException only
      // where the result is used.
      return this.isLoaded() ? (T) this.data : null;
   }

   public Set<String> getKeys(String path) {
      // Returns a fresh HashSet per call when unloaded, so a caller can add to it without sharing
      // state with other callers.
      return this.isLoaded() ? backend.getKeys(this.data, path) : new HashSet<>();
   }

   public void putValue(String path, Object value) {
      // Loads only when data is null and never saves. Persisting the change needs a later
      // loadOrCreate(), which saves once data exists.
      if (!this.isLoaded()) {
         this.loadOrCreate();
      }

      // If loading failed, data is still null and the value is dropped without an error.
      if (this.isLoaded()) {
         backend.set(this.data, path, value);
      }
   }

   public void setString(String value) {
      // Same load-then-write sequence as putValue, handing the single value to backend.setString.
      if (!this.isLoaded()) {
         this.loadOrCreate();
      }

      if (this.isLoaded()) {
         backend.setString(this.data, value);
      }
   }

   public File getFile() {
      return this.file;
   }

   @Override
   public String toString() {
      // Int arguments are 8 (valueErrorMask) and 9 (toStringMask 9 & toStringFlag -1).
      // toStringSuffix is 125 and is appended as the char with that code.
      return describeHead(valueErrorMask, valueErrorKey ^ valueErrorSeed)
         + this.file
         + describeTail(toStringMask & toStringFlag, toStringKey)
         + backend
         + (char)toStringSuffix;
   }

   // Bootstrap for the string call sites: links them to the static decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle handle = lookup.findStatic(
            ConfigFile.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.read("", (byte)74, 65), ConfigFile.class.getClassLoader())
         );
         // asType adapts the handle to the type the site asks for. An incompatible type throws,
         // and every failure here becomes a RuntimeException that names the site and its type.
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkStrings.decode("", (byte)74, 68) + name + SiteStrings.restore("", (byte)74, 69) + type.toString(), e);
      }
   }

   // Decrypts and caches a string entry; the name is looked up by the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed constants; loadStrings mixes the same long
      // constant into its seed.
      long mixedKey = key ^ 0x3fL ^ 0x2bb791f049126d3cL;
      // Once a slot is filled, later calls return the cached text without touching the cipher
      // again. index must lie in 0..9, or the array access throws.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherStrings.restore("", (byte)26, 69));
         }

         byte[] keyBytes = new byte[8];
         // The key is unpacked big-endian: byte i holds bits 63-8i down to 56-8i. For example,
         // 0x0102030405060708L gives bytes 01, 02 and so on up to 08. DESKeySpec uses exactly
         // these 8 bytes.
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
         // Base64 decoding comes before decryption, and the decrypted bytes are turned into text
         // as UTF-8 before caching.
         byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
         byte[] decrypted = cipher.doFinal(encrypted);
         decryptedStrings[index] = new String(decrypted, StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   // Fills the encrypted string table.
   private static void loadStrings() {
      // Runs at the end of the static block after both tables are allocated; any failure is
      // rethrown unwrapped and aborts class initialization.
      try {
         cipherSeed = -4011303471736253341L;
         long key = cipherSeed ^ 0x2bb791f049126d3cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With passes set to 1, the loop body runs for pass 0, which fills slots 0 through 9.
         int passes = 1;

         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encryptedStrings[0] = TableStrings.parse("", (byte)14, 66);
                  encryptedStrings[1] = EntryStrings.restore("", (byte)14, 69);
                  encryptedStrings[2] = RowStrings.expand("", (byte)14, 70);
                  encryptedStrings[3] = CellStrings.restore("", (byte)14, 69);
                  encryptedStrings[4] = RowStrings.decode("", (byte)14, 68);
                  encryptedStrings[5] = TableStrings.parse("", (byte)14, 66);
                  encryptedStrings[6] = FieldStrings.restore("", (byte)14, 69);
                  encryptedStrings[7] = FieldStrings.expand("", (byte)14, 70);
                  encryptedStrings[8] = CipherStrings.restore("", (byte)14, 69);
                  encryptedStrings[9] = SlotStrings.unpack("", (byte)14, 67);
                  break;
               case 1:
                  encryptedStrings[0] = BlockStrings.decode("", (byte)14, 68);
                  encryptedStrings[1] = ChunkStrings.restore("", (byte)14, 69);
                  encryptedStrings[2] = CipherStrings.expand("", (byte)14, 70);
                  encryptedStrings[3] = PartStrings.expand("", (byte)14, 70);
                  encryptedStrings[4] = SiteStrings.unpack("", (byte)14, 67);
                  encryptedStrings[5] = PieceStrings.restore("", (byte)14, 69);
                  encryptedStrings[6] = CipherStrings.read("", (byte)14, 65);
                  encryptedStrings[7] = BlockStrings.parse("", (byte)14, 66);
                  encryptedStrings[8] = SegmentStrings.decode("", (byte)14, 68);
                  encryptedStrings[9] = CipherStrings.parse("", (byte)14, 66);
                  break;
               case 2:
                  encryptedStrings[0] = FragmentStrings.expand("", (byte)14, 70);
                  break;
               case 4:
                  encryptedStrings[0] = FieldStrings.decode("", (byte)14, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as RuntimeException at the call site, so a checked Throwable escapes without
    * wrapping. The return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String ensureFailureHead(int index, long key) {
      // Cell 0 caches this site. The first call links it through bootstrapHandle(), and later
      // calls reuse the result. A LinkageError is cached too, so every later call rethrows it.
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(0, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) returning String, which
         // site() checked against siteType() when linking.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows the Throwable as is, so a checked exception from the target escapes
         // unchanged.
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle shared by all ten string sites. Reflective failures are
      // turned into LinkageErrors by failure() and cached like other link errors.
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConfigFile.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = ConfigFile.CallSiteLinker.keep(1, null, ConfigFile.CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrap's parameter list of Lookup, String and MethodType, returning Object.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // (int, long) returning String, the exact shape each string helper invokes and site()
      // verifies.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String ensureFailureTail(int index, long key) {
      // Same link-once pattern as ensureFailureHead, cached in cell 2; the helpers below use cells
      // 3 through 10 the same way.
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(2, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String loadOrCreateFailureHead(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(3, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String loadOrCreateFailureTail(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(4, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String deleteFailureHead(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(5, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String deleteFailureTail(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(6, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String describeHead(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(7, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String describeTail(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(8, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String readFailureHead(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(9, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   private static String readFailureTail(int index, long key) {
      ConfigFile.CallSiteLinker linked = ConfigFile.CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = ConfigFile.CallSiteLinker.keep(10, ConfigFile.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = ConfigFile.CallSiteLinker.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ConfigFile.CallSiteLinker.pass(thrown);
      }
   }

   static {
      // 2^28 >>> 220 masks to >>> 28, giving 1, while << -220 masks to << 4 and overflows to 0, so
      // the flag is 1. Most flags and results below reduce to 0 or 1 in the same way.
      defaultLoadFlag = (268435456 >>> 220 | 268435456 << -220) & ~0;
      defaultFileLoadFlag = 524288 >>> 147 | 524288 << -147;
      createErrorTag = (0 >>> 133 | 0 << ~133 + 1) & ~0;
      // The key words for the string sites are stored bit-reversed and restored with Long.reverse.
      keyLongB = Long.reverse(-4167664656518796781L);
      keyLongE = Long.reverse(-288230376151711744L);
      // Reversing Integer.MIN_VALUE moves bit 31 to bit 0, giving 1.
      loadErrorTag = Integer.reverse(Integer.MIN_VALUE);
      createErrorSeed = Long.reverse(-4167664656518796781L);
      keyLongD = Long.reverse(-288230376151711744L);
      loadResult = 2 >>> 65 | 2 << -65;
      saveResult = 268435456 >>> 252 | 268435456 << -252;
      // 2^30 reversed lands on bit 1, giving 2.
      existsErrorTag = Integer.reverse(1073741824);
      existsErrorKey = Long.reverse(-4167664656518796781L);
      existsErrorSeed = Long.reverse(-288230376151711744L);
      // 192 >>> 6 is 3, and 192 << 26 overflows to 0, so seedHigh is 3.
      seedHigh = (192 >>> 70 | 192 << ~70 + 1) & ~0;
      seedMask = -1 >>> 27 | -1 << ~27 + 1;
      createErrorKey = Long.reverse(4191016251880843795L);
      deleteResult = Integer.reverse(0);
      defaultWriteFlag = 0 >>> 218 | 0 << ~218 + 1;
      // Both shift counts, 192 and -192, mask to 0, so this is 1 | 1 = 1.
      defaultEnsureFlag = (1 >>> 192 | 1 << ~192 + 1) & ~0;
      createResult = 64 >>> 198 | 64 << -198;
      existsResult = (0 >>> 129 | 0 << -129) & ~0;
      readResult = Integer.reverse(Integer.MIN_VALUE);
      loadErrorSeed = (256 >>> 230 | 256 << ~230 + 1) & ~0;
      keyLongC = Long.reverse(-4167664656518796781L);
      loadErrorKey = Long.reverse(-288230376151711744L);
      // 0x0A000000 >>> 25 is 5, and the << 7 half overflows to 0.
      errorTagMask = (167772160 >>> 153 | 167772160 << -153) & ~0;
      errorTagFlag = (-1 >>> 153 | -1 << -153) & ~0;
      keyWordA = Long.reverse(4191016251880843795L);
      readFailResult = (0 >>> 2 | 0 << -2) & ~0;
      deleteMissingResult = Integer.reverse(0);
      // 0x60000000 has bits 30 and 29 set, which reverse to bits 1 and 2, giving 6.
      deleteErrorTag = Integer.reverse(1610612736);
      deleteErrorSeed = Long.reverse(4191016251880843795L);
      deleteErrorMask = (28672 >>> 236 | 28672 << ~236 + 1) & ~0;
      deleteErrorKey = Long.reverse(4191016251880843795L);
      deleteFailResult = (0 >>> 87 | 0 << -87) & ~0;
      deleteOkResult = 1024 >>> 10 | 1024 << ~10 + 1;
      isLoadedOk = Integer.reverse(Integer.MIN_VALUE);
      isLoadedMiss = 0 >>> 118 | 0 << -118;
      containsOkResult = Integer.reverse(Integer.MIN_VALUE);
      containsMissResult = 0 >>> 131 | 0 << -131;
      valueErrorMask = (16 >>> 33 | 16 << -33) & ~0;
      valueErrorKey = Long.reverse(-4167664656518796781L);
      valueErrorSeed = Long.reverse(-288230376151711744L);
      // 0x90000000 has bits 31 and 28 set, which reverse to bits 0 and 3, giving 9.
      toStringMask = Integer.reverse(-1879048192);
      toStringFlag = -1 >>> 179 | -1 << -179;
      toStringKey = Long.reverse(4191016251880843795L);
      // Shift counts of 32 and -32 both mask to 0, so the value stays 125.
      toStringSuffix = 125 >>> 32 | 125 << -32;
      // 0x50000000 reverses to bits 1 and 3, giving 10. Both tables therefore get ten slots,
      // matching the int arguments 0 through 9 passed by the string helpers.
      readErrorTag = Integer.reverse(1342177280);
      readErrorSeed = Integer.reverse(1342177280);
      decryptedStrings = new String[readErrorTag];
      encryptedStrings = new String[readErrorSeed];
      // Must come last: loadStrings writes into encryptedStrings, which is allocated just above.
      loadStrings();
   }

   /**
    * Stores the outcome of one link attempt; callers here set either value or error, never both.
    */
   private static final class CallSiteLinker {
      /**
       * Eleven cells: 0 and 2 through 10 for the string sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<ConfigFile.CallSiteLinker> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ConfigFile.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored outcome. If another thread won the race, its entry
         // is returned and this one is discarded, so all callers agree on one result per cell.
         cells.compareAndSet(cell, null, new ConfigFile.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached link failure is thrown again on every access rather than retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the expected MethodType. A non-CallSite result or a target of another
       * type throws, and the catch below wraps it in BootstrapMethodError, while Errors pass
       * through as they are.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // Needs at least two parameters with Lookup first. The bootstrap's result is then
            // passed through an identity handle for the class in arguments[2], which checks its
            // type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their Error
       * counterparts, and anything else maps to IncompatibleClassChangeError.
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

            // The cause chain points at the original cause when there is one, otherwise at the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as ConfigFile.rethrow, used after invokeExact so target exceptions
       * reach callers unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
