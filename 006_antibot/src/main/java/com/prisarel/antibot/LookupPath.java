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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LookupPath implements ConfigAccessor, ValueProvider {
   private static int saveErrorPrefixIndex;
   private static long toStringMiddleKey;
   private final File file;
   private static int fileLoadFlag;
   private static long toStringPrefixKey;
   private static int loadErrorSuffixIndex;
   private static long saveErrorPrefixKey;
   private static int deletedFlag;
   private static int toStringMiddleBits;
   private static int deleteWarnPrefixMask;
   private static int sessionFlag;
   private Object value;
   private static int containsTrueFlag;
   private static int hasValueFalseFlag;
   private static int existsFlag;
   private static long loadErrorPrefixKey;
   private static int strictFlag;
   private static long createFailPrefixKey;
   private static DataStore backend;
   private static long key;
   private static long deleteWarnSuffixKey;
   private static long saveErrorSuffixKey;
   private static int optionalFlag;
   private static int defaultLoadFlag = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
   private static int deleteWarnSuffixMask;
   private static int encryptedCount;
   private static int savedFlag;
   private static int loadedFlag;
   private static int saveErrorSuffixIndex;
   private static int loadErrorPrefixIndex;
   private static int containsFalseFlag;
   private static int deleteFailFlag;
   private static int loadFallbackFlag;
   private static long loadErrorSuffixKey;
   private static int errorFlag;
   private static int toStringPrefixIndex;
   private static long loadErrorPrefixSalt;
   private static int dirLoadFlag = Integer.reverse(Integer.MIN_VALUE);
   private static long loadErrorSuffixSalt;
   private static String[] decryptedStrings;
   private static int createFailSuffixIndex;
   private static int createFailPrefixBits;
   private static String[] encryptedStrings;
   private static int toStringEndChar;
   private static long deleteWarnPrefixKey;
   private static int reloadedFlag;
   private static long createFailSuffixKey;
   private static int createFailPrefixMask;
   private static int missingFlag;
   private static int hasValueTrueFlag;
   private static int deleteWarnSuffixBits;
   private static int toStringMiddleMask;
   private static long saveErrorPrefixSalt;
   private static int deleteWarnPrefixBits;
   private static int decryptedCount;

   public void remove(String key) {
      if (!this.hasValue()) {
         this.loadFromFile();
      }

      if (this.hasValue()) {
         backend.removeKey(this.value, key);
      }

   }

   public LookupPath(File file) {
      this(file, fileLoadFlag != 0);
   }

   @Nullable
   public List<String> getStringList(String path, @Nullable List<String> def) {
      if (this.hasValue()) {
         List<String> value = backend.getStringList2(this.value, path, def);
         return value == null ? def : value;
      } else {
         return def;
      }
   }

   @Override
   public Object getRaw(@Nonnull Object path) {
      return this.getObject((String)path);
   }

   @Override
   @Nullable
   public List getStringList(Object o, @Nullable List o1) {
      return this.getStringList((String)o, (List<String>)o1);
   }

   public Object getObject(@Nonnull String path) {
      return this.hasValue() ? backend.getObject(this.value, path) : null;
   }

   @Override
   @Nullable
   public List getList(Object o, @Nullable List o1) {
      return this.getList((String)o, (List<?>)o1);
   }

   @Nonnull
   public List<String> getStringList(String path) {
      return this.getStringList(path, ReadOnlyList.EMPTY_STRINGS);
   }

   public Set<String> getSet(String path) {
      return this.hasValue() ? backend.getSet(this.value, path) : new HashSet<>();
   }

   public LookupPath(File file, boolean forceLoad) {
      this.file = file;
      if (forceLoad) {
         this.readFile();
      }

   }

   @Nonnull
   public List<?> getList(String path) {
      return this.getList(path, ReadOnlyList.EMPTY);
   }

   public synchronized boolean load(String resourceName) {
      return this.loadInternal(resourceName, strictFlag != 0);
   }

   @Override
   @Nonnull
   public List getStringList(Object o) {
      return this.getStringList((String)o);
   }

   @Override
   public <T> T getValue() {
      return (T)(this.hasValue() ? this.value : null);
   }

   private synchronized boolean loadInternal(String path, boolean tryLoad) {
      boolean exists = this.file.exists();
      if (!exists) {
         this.deleteFile();

         try {
            FileUtil.extractResource(path, this.file);
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }

      if (tryLoad) {
         this.readFile();
      }

      return !exists ? (sessionFlag & 1) != 0 : (existsFlag & 1) != 0;
   }

   public synchronized boolean exists() {
      return this.file.exists();
   }

   public boolean contains(@Nonnull String path) {
      return this.containsKey(path);
   }

   public void set(String key, Object value) {
      if (!this.hasValue()) {
         this.loadFromFile();
      }

      if (this.hasValue()) {
         backend.setObject(this.value, key, value);
      }

   }

   @Generated
   public File getFile() {
      return this.file;
   }

   public boolean hasValue() {
      return this.value != null ? (hasValueTrueFlag & 1) != 0 : (hasValueFalseFlag & 1) != 0;
   }

   public synchronized boolean deleteFile() {
      if (!this.file.exists()) {
         return missingFlag != 0;
      } else if (!this.file.delete()) {
         ErrorLogger.warn(decodeSite0(deleteWarnPrefixBits & deleteWarnPrefixMask, deleteWarnPrefixKey) + this.file + decodeSite1(deleteWarnSuffixBits & deleteWarnSuffixMask, deleteWarnSuffixKey));
         return deleteFailFlag != 0;
      } else {
         this.value = null;
         return deletedFlag != 0;
      }
   }

   @Override
   public boolean contains(@Nonnull Object path) {
      return this.contains((String)path);
   }

   @Nullable
   public List<?> getList(String path, @Nullable List<?> def) {
      if (this.hasValue()) {
         List<?> r = backend.getList2(this.value, path, def);
         return r == null ? def : r;
      } else {
         return def;
      }
   }

   public boolean containsKey(String key) {
      return this.hasValue() && backend.hasKey(this.value, key) ? (containsTrueFlag & 1) != 0 : (containsFalseFlag & 1) != 0;
   }

   public synchronized boolean loadFromFile() {
      try {
         if (this.value == null) {
            if (!FileUtil.ensureFile(this.file)) {
               throw new IOException(decodeSite2(createFailPrefixBits & createFailPrefixMask, createFailPrefixKey) + this.file + decodeSite3(createFailSuffixIndex, createFailSuffixKey));
            } else {
               this.readFile();
               return reloadedFlag != 0;
            }
         } else {
            backend.saveFile(this.value, this.file);
            return savedFlag != 0;
         }
      } catch (IOException e) {
         ErrorLogger.error(decodeSite4(saveErrorPrefixIndex, saveErrorPrefixKey ^ saveErrorPrefixSalt) + this.file + decodeSite5(saveErrorSuffixIndex, saveErrorSuffixKey), e);
         return errorFlag != 0;
      }
   }

   public synchronized boolean readFile() {
      if (this.file.exists()) {
         try {
            this.value = backend.loadFile(this.file);
            return loadedFlag != 0;
         } catch (Exception e) {
            ErrorLogger.error(decodeSite6(loadErrorPrefixIndex, loadErrorPrefixKey ^ loadErrorPrefixSalt) + this.file + decodeSite7(loadErrorSuffixIndex, loadErrorSuffixKey ^ loadErrorSuffixSalt), e);
         }
      }

      return loadFallbackFlag != 0;
   }

   @Override
   public String toString() {
      return decodeSite8(toStringPrefixIndex, toStringPrefixKey) + this.file + decodeSite9(toStringMiddleBits & toStringMiddleMask, toStringMiddleKey) + backend + (char) toStringEndChar;
   }

   public static void setBackend(DataStore newStore) {
      backend = newStore;
   }

   public LookupPath(String resourceName) {
      this(resourceName, defaultLoadFlag != 0);
   }

   @Override
   @Nonnull
   public List getList(Object o) {
      return this.getList((String)o);
   }

   public LookupPath(String dir, boolean forceLoad) {
      this(new File(backend.getFile(), dir), forceLoad);
   }

   public synchronized boolean loadOptional(String resourceName) {
      return this.loadInternal(resourceName, optionalFlag != 0);
   }

   public LookupPath(String dir, File baseDir) {
      this(dir, baseDir, dirLoadFlag != 0);
   }

   // Prepares the string key and fills the table of encrypted strings.
   private static void initStrings() {
      try {
         key = -2025232760224204474L;
         long localKey = key ^ 0xea712b0433e5c370L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] bytes = new byte[8];
         bytes[0] = (byte)(int)(localKey >>> 56);

         for(int i = 1; i < 8; ++i) {
            bytes[i] = (byte)(int)(localKey << i * 8 >>> 56);
         }

         cipher.init(2, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int step = 0; step < count; ++step) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = ConfigStringDecoder.decode("", (byte)100, 65);
                  encryptedStrings[1] = TextDecoder.decode("", (byte)100, 65);
                  encryptedStrings[2] = MessageDecoder.decipher("", (byte)100, 68);
                  encryptedStrings[3] = SymbolDecoder.decipher("", (byte)100, 68);
                  encryptedStrings[4] = LabelDecoder.unwrap("", (byte)100, 70);
                  encryptedStrings[5] = PhraseDecoder.unscramble("", (byte)100, 66);
                  encryptedStrings[6] = TokenDecoder.decipher("", (byte)100, 68);
                  encryptedStrings[7] = EntryDecoder.decipher("", (byte)100, 68);
                  encryptedStrings[8] = LabelDecoder.decode("", (byte)100, 65);
                  encryptedStrings[9] = NameDecoder.unmask("", (byte)100, 67);
                  break;
               case 1:
                  encryptedStrings[0] = CaptchaStringDecoder.decipher("", (byte)100, 68);
                  encryptedStrings[1] = KeyDecoder.unwrap("", (byte)100, 70);
                  encryptedStrings[2] = WordDecoder.unmask("", (byte)100, 67);
                  encryptedStrings[3] = TextDecoder.decode("", (byte)100, 65);
                  encryptedStrings[4] = LineDecoder.unmask("", (byte)100, 67);
                  encryptedStrings[5] = SymbolDecoder.unmask("", (byte)100, 67);
                  encryptedStrings[6] = ValueDecoder.decode("", (byte)100, 65);
                  encryptedStrings[7] = MessageDecoder.decode("", (byte)100, 65);
                  encryptedStrings[8] = LabelDecoder.unwrap("", (byte)100, 70);
                  encryptedStrings[9] = KeyDecoder.unwrap("", (byte)100, 70);
                  break;
               case 2:
                  encryptedStrings[0] = FieldDecoder.unmask("", (byte)100, 67);
                  break;
               case 4:
                  encryptedStrings[0] = PathDecoder.unmask("", (byte)100, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
   private static String a(int position, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long localKey = key ^ 0x5bL ^ 0xea712b0433e5c370L;
      if (decryptedStrings[position] == null) {
         Cipher cipher;
         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringCipherE.decipher("", (byte)84, 68));
         }

         byte[] bytes = new byte[8];
         bytes[0] = (byte)(int)(localKey >>> 7 * 8);

         for(int i = 1; i < bytes.length; ++i) {
            bytes[i] = (byte)((int)(localKey << i * 8 >>> 7 * 8));
         }

         cipher.init(2, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[position] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[position])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[position];
   }

   public LookupPath(String dir, File baseDir, boolean forceLoad) {
      this(new File(baseDir, dir), forceLoad);
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(LookupPath.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.unscramble("", (byte)43, 66), LookupPath.class.getClassLoader()));
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(CaptchaStringDecoder.decipher("", (byte)43, 68) + name + ConfigStringDecoder.unwrap("", (byte)43, 70) + type.toString(), e);
      }
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeSiteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LookupPath.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static String decodeSite0(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite1(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite2(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite3(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite4(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite5(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite6(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite7(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite8(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String decodeSite9(int bits, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(bits, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      fileLoadFlag = Integer.reverse(Integer.MIN_VALUE);
      createFailPrefixBits = Integer.reverse(0);
      createFailPrefixMask = Integer.reverse(-1);
      createFailPrefixKey = Long.reverse(-5144136863321741369L);
      createFailSuffixIndex = (33554432 >>> 57 | 33554432 << -57) & ~0;
      createFailSuffixKey = Long.reverse(-5144136863321741369L);
      reloadedFlag = 524288 >>> 243 | 524288 << ~243 + 1;
      savedFlag = 2 >>> 33 | 2 << -33;
      saveErrorPrefixIndex = Integer.reverse(1073741824);
      saveErrorPrefixKey = Long.reverse(7105654123126007751L);
      saveErrorPrefixSalt = Long.reverse(-2738188573441261568L);
      saveErrorSuffixIndex = 192 >>> 70 | 192 << -70;
      saveErrorSuffixKey = Long.reverse(-5144136863321741369L);
      errorFlag = Integer.reverse(0);
      optionalFlag = Integer.reverse(0);
      strictFlag = Integer.reverse(Integer.MIN_VALUE);
      sessionFlag = Integer.reverse(Integer.MIN_VALUE);
      existsFlag = (0 >>> 22 | 0 << ~22 + 1) & ~0;
      loadedFlag = 524288 >>> 243 | 524288 << -243;
      loadErrorPrefixIndex = Integer.reverse(536870912);
      loadErrorPrefixKey = Long.reverse(7105654123126007751L);
      loadErrorPrefixSalt = Long.reverse(-2738188573441261568L);
      loadErrorSuffixIndex = 40960 >>> 77 | 40960 << ~77 + 1;
      loadErrorSuffixKey = Long.reverse(7105654123126007751L);
      loadErrorSuffixSalt = Long.reverse(-2738188573441261568L);
      loadFallbackFlag = Integer.reverse(0);
      missingFlag = 0 >>> 143 | 0 << -143;
      deleteWarnPrefixBits = Integer.reverse(1610612736);
      deleteWarnPrefixMask = Integer.reverse(-1);
      deleteWarnPrefixKey = Long.reverse(-5144136863321741369L);
      deleteWarnSuffixBits = Integer.reverse(-536870912);
      deleteWarnSuffixMask = Integer.reverse(-1);
      deleteWarnSuffixKey = Long.reverse(-5144136863321741369L);
      deleteFailFlag = Integer.reverse(0);
      deletedFlag = 32 >>> 133 | 32 << ~133 + 1;
      hasValueTrueFlag = Integer.reverse(Integer.MIN_VALUE);
      hasValueFalseFlag = Integer.reverse(0);
      containsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
      containsFalseFlag = 0 >>> 44 | 0 << ~44 + 1;
      toStringPrefixIndex = Integer.reverse(268435456);
      toStringPrefixKey = Long.reverse(-5144136863321741369L);
      toStringMiddleBits = 301989888 >>> 185 | 301989888 << ~185 + 1;
      toStringMiddleMask = (-1 >>> 57 | -1 << ~57 + 1) & ~0;
      toStringMiddleKey = Long.reverse(-5144136863321741369L);
      toStringEndChar = Integer.reverse(-1107296256);
      decryptedCount = Integer.reverse(1342177280);
      encryptedCount = Integer.reverse(1342177280);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   // Resolves and caches the call sites used to fetch decrypted strings.
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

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
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
