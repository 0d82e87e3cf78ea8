/*
 * Removes old files and superseded plugin jars from directories. deleteStaleJars scans the top
 * level of one directory and opens each candidate jar with readYamlEntry to parse a YAML entry
 * whose name depends on the database type. It deletes a jar when that entry's product value equals
 * the running plugin's name, and it skips the file named like
 * pluginAccess.getServerInfo().getFile(). cleanFile and cleanDirectory recurse through a tree and
 * delete every regular file that FileUtil.isStale accepts for staleAge. Log texts and lookup keys
 * come from the siteString methods, each of which links a call site once and keeps it in a shared
 * CallSiteCache slot.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static. Most int and long fields are an id and a key passed to one siteString
 * method, and several are combined with & or ^ at the call rather than used on their own.
 */
public class StaleJarCleaner {
   private static long deleteFailSuffixKeyA;
   private static int deleteFailSuffixId;
   private static int productKeyIdA;
   private static long staleAge;
   private static int directoryLoopStart;
   private static int inputCloseIndexOnError;
   private static long productKey;
   private static int jarLoopStart;
   private static int jarCloseIndexOnError;
   private static long readErrorMiddleKey;
   private static int deleteFailPrefixId;
   private static long entryKeyA;
   private static int altEntryId;
   private static int scanErrorIdB;
   private static int jarCloseIndexOnMissing;
   private static int readErrorMiddleIdB;
   private static long deleteFailPrefixKeyB;
   private static final long MONTH_MILLIS = 2592000000L;
   private static int productKeyIdB;
   private static long deletingSuffixKeyA;
   private static long deletingPrefixKey;
   private static int deletingPrefixIdA;
   private static int entryId;
   /**
    * Holds Base64 text per id, written by initEncryptedStrings and read by a(int, long).
    */
   private static String[] encryptedStrings;
   private static long deleteFailSuffixKeyB;
   private static int readErrorPrefixId;
   private static long readErrorSuffixKey;
   private static int decryptedCount;
   private static int deletingSuffixId;
   private static long readErrorPrefixKey;
   private static int scanErrorIdA;
   private static long suffixKeyA;
   private static int readErrorSuffixId;
   /**
    * Caches the decoded UTF-8 text per id, so the cipher work for an id happens once.
    */
   private static String[] decryptedStrings;
   private static int readErrorMiddleIdA;
   /**
    * Rotating zero by any count stays zero, so this index is 0, the only valid index into the
    * one-element list used when closing the stream.
    */
   private static int inputCloseIndex = (0 >>> 82 | 0 << -82) & ~0;
   private static long deletingSuffixKeyB;
   private static long scanErrorKey;
   /**
    * Integer.reverse(0) is 0; readYamlEntry uses it to index a single-element list, where any
    * other value would throw IndexOutOfBoundsException.
    */
   private static int jarCloseIndex = Integer.reverse(0);
   private static int suffixId;
   private static long suffixKeyB;
   private static long deleteFailPrefixKeyA;
   private static long entryKeyB;
   /**
    * One parser shared by every call to readYamlEntry, created last in the static block.
    */
   private static final Yaml yamlReader;
   private static long stringSeed;
   private static int deletingPrefixIdB;
   private static long altEntryKey;
   private static int encryptedCount;

   static {
      // These close indexes are also 0, for the same reason as jarCloseIndex.
      inputCloseIndexOnError = Integer.reverse(0);
      jarCloseIndexOnMissing = Integer.reverse(0);
      jarCloseIndexOnError = Integer.reverse(0);
      // Both operands are 0, so the directory loop starts at the first entry. Here ~31 + 1 equals
      // -31 in two's complement, and Java masks int shift counts to their low five bits.
      directoryLoopStart = 0 >>> 31 | 0 << ~31 + 1;
      staleAge = Long.reverse(5486945274691584L);
      deletingPrefixIdA = Integer.reverse(0);
      // Reversing an all-ones value gives -1, so ANDing it with deletingPrefixIdA at the call
      // leaves that id unchanged (0 & -1 is 0).
      deletingPrefixIdB = Integer.reverse(-1);
      deletingPrefixKey = Long.reverse(-3728819169389782617L);
      // The pattern x >>> n | x << -n rotates x right by n mod 32, so shift counts above 31 act as
      // their remainder.
      deletingSuffixId = (4096 >>> 236 | 4096 << -236) & ~0;
      deletingSuffixKeyA = Long.reverse(5926898431692560807L);
      deletingSuffixKeyB = Long.reverse(-7061644215716937728L);
      altEntryId = Integer.reverse(1073741824);
      altEntryKey = Long.reverse(-3728819169389782617L);
      entryId = Integer.reverse(-1073741824);
      entryKeyA = Long.reverse(5926898431692560807L);
      entryKeyB = Long.reverse(-7061644215716937728L);
      // Evaluates to 0, so the jar loop also starts at the first file.
      jarLoopStart = (0 >>> 206 | 0 << ~206 + 1) & ~0;
      suffixId = 512 >>> 71 | 512 << ~71 + 1;
      suffixKeyA = Long.reverse(5926898431692560807L);
      suffixKeyB = Long.reverse(-7061644215716937728L);
      productKeyIdA = Integer.reverse(-1610612736);
      productKeyIdB = Integer.reverse(-1);
      productKey = Long.reverse(-3728819169389782617L);
      deleteFailPrefixId = Integer.reverse(1610612736);
      deleteFailPrefixKeyA = Long.reverse(5926898431692560807L);
      deleteFailPrefixKeyB = Long.reverse(-7061644215716937728L);
      deleteFailSuffixId = (458752 >>> 80 | 458752 << ~80 + 1) & ~0;
      deleteFailSuffixKeyA = Long.reverse(5926898431692560807L);
      deleteFailSuffixKeyB = Long.reverse(-7061644215716937728L);
      readErrorPrefixId = Integer.reverse(268435456);
      readErrorPrefixKey = Long.reverse(-3728819169389782617L);
      readErrorMiddleIdA = Integer.reverse(-1879048192);
      readErrorMiddleIdB = Integer.reverse(-1);
      readErrorMiddleKey = Long.reverse(-3728819169389782617L);
      readErrorSuffixId = (20971520 >>> 181 | 20971520 << -181) & ~0;
      readErrorSuffixKey = Long.reverse(-3728819169389782617L);
      scanErrorIdA = Integer.reverse(-805306368);
      scanErrorIdB = -1 >>> 143 | -1 << ~143 + 1;
      scanErrorKey = Long.reverse(-3728819169389782617L);
      decryptedCount = Integer.reverse(805306368);
      // The sizes are set first because the arrays must exist before initEncryptedStrings writes
      // into encryptedStrings and before any lookup reads decryptedStrings.
      encryptedCount = (3145728 >>> 114 | 3145728 << ~114 + 1) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // initEncryptedStrings rethrows any failure unchecked, and that makes class initialization
      // fail.
      initEncryptedStrings();
      yamlReader = new Yaml();
   }

   private static void cleanDirectory(PluginAccess<?> pluginAccess, File dir) throws IOException {
      // listFiles returns null when dir is not a directory or cannot be read, and that case is
      // treated as nothing to clean.
      File[] files = dir.listFiles();
      if (files == null) {
         return;
      }

      // Each child goes through cleanFile, which comes back here for subdirectories, so the whole
      // tree is walked depth first and the directories themselves stay in place.
      for (int index = directoryLoopStart; index < files.length; index++) {
         cleanFile(pluginAccess, files[index]);
      }
   }

   private static void initEncryptedStrings() {
      try {
         // The seed is a constant XORed with another constant, so the same key bytes are derived
         // on every run.
         stringSeed = -1901826237030399414L;
         long keySeed = stringSeed ^ 0xac3ed9d665303cbaL;
         Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the seed into 8 key bytes, most significant first. For keySeed
         // 0x0102030405060708 the array becomes 01, 02, …, 08. Shifting left by 8i and then right
         // unsigned by 56 isolates one byte with no sign extension.
         keyBytes[0] = (byte) (int) (keySeed >>> 56);
         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (int) (keySeed << index * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         desCipher.init(2, desKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // rounds is 1, so the loop body runs once with indexE 0. Slots 0 through 11 are written,
         // so encryptedStrings needs at least 12 entries.
         int rounds = 1;

         for (int indexE = 0; indexE < rounds; indexE++) {
            switch (indexE) {
               case 0:
                  // Each slot gets the text that a later lookup with the same id Base64-decodes
                  // and decrypts in a(int, long).
                  encryptedStrings[0] = StringDecoder27.reveal("", (byte) 117, 69);
                  encryptedStrings[1] = StringDecoderN.decipher("", (byte) 117, 66);
                  encryptedStrings[2] = StringDecoderI.decode("", (byte) 117, 65);
                  encryptedStrings[3] = ResourceStrings.restore("", (byte) 117, 70);
                  encryptedStrings[4] = StringCipherM.decrypt("", (byte) 117, 67);
                  encryptedStrings[5] = AddressStrings.decode("", (byte) 117, 65);
                  encryptedStrings[6] = StringCipherG.decode("", (byte) 117, 65);
                  encryptedStrings[7] = StringDecoderE.decode("", (byte) 117, 65);
                  encryptedStrings[8] = ErrorMessages.reveal("", (byte) 117, 69);
                  encryptedStrings[9] = BlacklistTexts.unscramble("", (byte) 117, 68);
                  encryptedStrings[10] = StringDecoderJ.decipher("", (byte) 117, 66);
                  encryptedStrings[11] = StringDecoderC2.unscramble("", (byte) 117, 68);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderSeven.decrypt("", (byte) 117, 67);
                  encryptedStrings[1] = StringCipherG.reveal("", (byte) 117, 69);
                  encryptedStrings[2] = StringCipherG.unscramble("", (byte) 117, 68);
                  encryptedStrings[3] = StringDecoderI.restore("", (byte) 117, 70);
                  encryptedStrings[4] = StringDecoderC.reveal("", (byte) 117, 69);
                  encryptedStrings[5] = ConfigStringDecoder.decode("", (byte) 117, 65);
                  encryptedStrings[6] = StringDecoder3.decipher("", (byte) 117, 66);
                  encryptedStrings[7] = MessageStrings.unscramble("", (byte) 117, 68);
                  encryptedStrings[8] = StringDecoderD.decipher("", (byte) 117, 66);
                  encryptedStrings[9] = BlacklistTexts.decipher("", (byte) 117, 66);
                  encryptedStrings[10] = StringDecoder27.unscramble("", (byte) 117, 68);
                  encryptedStrings[11] = ErrorMessages.reveal("", (byte) 117, 69);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder27.decode("", (byte) 117, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderC3.decode("", (byte) 117, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // throwSneaky rethrows the original throwable unchanged, checked or not, so the failure
         // leaves the static initializer as it was thrown.
         throw throwSneaky(thrown);
      }
   }

   // Resolved by name from the bootstrap method, so the name must stay.
   private static String a(int id, long decodeSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key comes from the caller's seed XORed with two constants, so the id and its seed must
      // be passed together for the slot to decode.
      long decodeSeedR = decodeSeed ^ 0x79L ^ 0xac3ed9d665303cbaL;
      // Decoding runs only on the first request for an id, and later calls return the cached
      // string. An id outside the arrays throws ArrayIndexOutOfBoundsException.
      if (decryptedStrings[id] == null) {
         byte[] decodeData;
         byte[] desKey;
         Cipher desCipher;
         SecretKeyFactory desKeyFactory;
         try {
            decodeData = new byte[]{};
            desKey = new byte[]{};
            desCipher = Cipher.getInstance(new String(decodeData, StandardCharsets.UTF_8));
            desKeyFactory = SecretKeyFactory.getInstance(new String(desKey, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            // Any failure to create the cipher objects becomes an unchecked RuntimeException.
            throw new RuntimeException(StringDecoderC.decrypt("", (byte) 119, 67));
         }

         byte[] keyBytes = new byte[8];
         // Uses the same most-significant-first byte split as initEncryptedStrings.
         keyBytes[0] = (byte) (int) (decodeSeedR >>> 56);
         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (int) (decodeSeedR << index * 8 >>> 56);
         }
         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         desCipher.init(2, desKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded before decryption. Malformed Base64 throws
         // IllegalArgumentException from the decoder, and padding problems surface as the declared
         // BadPaddingException.
         byte[] decipheredBytes = desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id]));
         // The cache is written only after decryption succeeds, so a failure leaves the slot null
         // and the next call tries again.
         decryptedStrings[id] = new String(decipheredBytes, StandardCharsets.UTF_8);
      }

      return decryptedStrings[id];
   }

   /**
    * Returns null when name is null or the jar has no such entry, and otherwise the parsed YAML
    * value cast to Map. A top-level value that is not a mapping throws ClassCastException. Every
    * exception, including IOException from opening the jar, is rethrown unchecked after the stream
    * and jar are closed.
    */
   @Nullable
   public static Map<String, Object> readYamlEntry(File file, String name) {
      try {
         if (name != null) {
            JarFile jar = new JarFile(file);

            // The labeled block lets the missing-entry case jump past the parse to the separate
            // close below and then return null.
            missingEntry: {
               Map config;
               try {
                  JarEntry jarEntry = jar.getJarEntry(name);
                  if (jarEntry == null) {
                     break missingEntry;
                  }

                  InputStream in = jar.getInputStream(jarEntry);
                  try {
                     config = (Map) yamlReader.load(in);
                  } catch (Throwable error) {
                     // The single-element list at index 0 gives back the stream itself, so this is
                     // a null check before closing on the error path. The original error is
                     // rethrown afterwards.
                     if (Collections.singletonList(in).get(inputCloseIndexOnError) != null) {
                        in.close();
                     }
                     throw error;
                  }

                  // On the normal path the stream is closed before the jar that owns it.
                  if (Collections.singletonList(in).get(inputCloseIndex) != null) {
                     in.close();
                  }
               } catch (Throwable error) {
                  // Any failure inside, including one already rethrown by the stream handler,
                  // closes the jar before it propagates.
                  if (Collections.singletonList(jar).get(jarCloseIndexOnError) != null) {
                     jar.close();
                  }
                  throw error;
               }

               if (Collections.singletonList(jar).get(jarCloseIndex) != null) {
                  jar.close();
               }

               return config;
            }

            // Reached only through break missingEntry, so the jar is closed before null is
            // returned.
            if (Collections.singletonList(jar).get(jarCloseIndexOnMissing) != null) {
               jar.close();
            }
         }

         return null;
      } catch (Throwable thrown) {
         // Checked exceptions such as IOException from JarFile escape without being declared, so
         // callers must catch Exception or Throwable to handle them.
         throw throwSneaky(thrown);
      }
   }

   public static void deleteStaleJars(PluginAccess<?> pluginAccess, File dir) {
      // The YAML entry name depends on whether the database type is ProxyConstants.ALTERNATE, and
      // each branch passes its own id and key. In the second branch the key is the XOR of two
      // fields.
      String configFileName = pluginAccess.getDatabase().getType() == ProxyConstants.ALTERNATE
            ? siteString0(altEntryId, altEntryKey) : siteString1(entryId, entryKeyA ^ entryKeyB);
      // Only file names are compared, so any file in dir with this name is skipped even if it is a
      // different file.
      String ownJarName = pluginAccess.getServerInfo().getFile().getName();
      try {
         // A null listing, from a non-directory or an I/O error, means there is nothing to scan.
         File[] files = dir.listFiles();
         if (files == null) {
            return;
         }

         // Only the top level of dir is scanned, and subdirectories are skipped rather than
         // walked.
         for (int index = jarLoopStart; index < files.length; index++) {
            File file = files[index];
            if (!file.isDirectory()) {
               String name = file.getName();
               // A candidate must differ in name from the running plugin's file and must end with
               // the suffix returned by siteString2.
               if (!ownJarName.equals(name) && name.endsWith(siteString2(suffixId, suffixKeyA ^ suffixKeyB))) {
                  try {
                     // An exception while reading one file is caught below, so a broken jar does
                     // not stop the scan of the rest.
                     Map<String, Object> config = readYamlEntry(file, configFileName);
                     if (config != null) {
                        // The id is productKeyIdA unchanged, since the other operand is -1. A
                        // missing key yields null, equals then returns false, and the jar is kept.
                        // A non-String value throws ClassCastException, which is handled as a read
                        // error.
                        String product = (String) config.get(siteString3(productKeyIdA & productKeyIdB, productKey));
                        if (pluginAccess.getName2().equals(product)) {
                           boolean delete = file.delete();
                           if (!delete) {
                              // The warning is logged only in strict mode, while the deleteOnExit
                              // fallback runs either way.
                              if (ConfigRegistry.getStrict()) {
                                 ErrorLogger.warn(siteString4(deleteFailPrefixId, deleteFailPrefixKeyA ^ deleteFailPrefixKeyB) + name
                                       + siteString5(deleteFailSuffixId, deleteFailSuffixKeyA ^ deleteFailSuffixKeyB));
                              }
                              // When delete returns false, the JVM is asked to remove the file at
                              // normal shutdown instead.
                              file.deleteOnExit();
                           }
                        }
                     }
                  } catch (Throwable error) {
                     if (ConfigRegistry.getStrict()) {
                        // The message puts three looked-up pieces around the error message and the
                        // file name. A null getMessage appears as the text "null".
                        ErrorLogger.warn(siteString6(readErrorPrefixId, readErrorPrefixKey) + error.getMessage()
                              + siteString7(readErrorMiddleIdA & readErrorMiddleIdB, readErrorMiddleKey) + name
                              + siteString8(readErrorSuffixId, readErrorSuffixKey));
                     }
                  }
               }
            }
         }
      } catch (Exception exception) {
         // Reached when the listing or a step outside the per-file try fails. The stack trace is
         // printed and the warning logged regardless of strict mode.
         exception.printStackTrace();
         ErrorLogger.warn(siteString9(scanErrorIdA & scanErrorIdB, scanErrorKey));
      }
   }

   /**
    * Links a MutableCallSite to a static method of this class whose declared type comes from the
    * descriptor string. asType adapts it to the requested type and throws WrongMethodTypeException
    * if the two cannot be converted. Failures are wrapped with the requested name and type in the
    * message, so the failing site can be identified.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
               lookup.findStatic(
                     StaleJarCleaner.class,
                     new String(new byte[]{97}, StandardCharsets.UTF_8),
                     MethodType.fromMethodDescriptorString(StringDecoderE.decipher("", (byte) 83, 66), StaleJarCleaner.class.getClassLoader())
               ).asType(type)
         );
      } catch (Exception exception) {
         throw new RuntimeException(
               StringDecoderJ.restore("", (byte) 83, 70)
                     + name
                     + StringDecoderC3.decode("", (byte) 83, 65)
                     + type.toString(),
               exception
         );
      }
   }

   /**
    * Directories are walked through cleanDirectory and never deleted themselves. A regular file is
    * deleted when FileUtil.isStale accepts it against staleAge.
    */
   public static void cleanFile(PluginAccess<?> pluginAccess, File var) throws IOException {
      if (var.isDirectory()) {
         cleanDirectory(pluginAccess, var);
      } else if (FileUtil.isStale(var, staleAge)) {
         if (ConfigRegistry.getStrict()) {
            // Logged only in strict mode, before the delete, so the attempt is recorded even if it
            // fails.
            ErrorLogger.info(siteString10(deletingPrefixIdA & deletingPrefixIdB, deletingPrefixKey) + var
                  + siteString11(deletingSuffixId, deletingSuffixKeyA ^ deletingSuffixKeyB));
         }

         // If delete returns false, the file is scheduled for removal at JVM exit instead, and no
         // error is raised.
         boolean delete = var.delete();
         if (!delete) {
            var.deleteOnExit();
         }
      }
   }

   /**
    * The cast to T is erased, so any throwable, checked or not, is thrown unchanged without a
    * throws clause. The RuntimeException return type lets callers write throw throwSneaky(x), so
    * the compiler treats that path as ended.
    */
   private static <T extends Throwable> RuntimeException throwSneaky(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each siteString method owns one slot of CallSiteCache.cells and links its call site on the
    * first call. This one uses slot 0, and slot 1 holds the bootstrap handle.
    */
   private static String siteString0(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(0);
      // If two threads link at once, keep lets only the first entry land, and both threads
      // continue with that entry.
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error from
            // entry.get() rather than retrying.
            entry = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         // invokeExact needs the static types to match exactly: (int, long) returning String,
         // which is stringSiteType and which CallSiteCache.site checked on the target. The target
         // is read on every call.
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         // pass rethrows unchanged whatever the target or get() throws.
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Shared by all siteString methods: the bootstrap handle is resolved once and cached in slot 1.
    */
   private static MethodHandle bootstrapHandle() {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache cached = (CallSiteCache) cache.get(1);
      if (cached == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(StaleJarCleaner.class, "", bootstrapType());
            cached = CallSiteCache.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // failure turns a reflective lookup error into the matching LinkageError, so it can be
            // cached and rethrown like the others.
            cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(1, null, error);
         }
      }

      // get() throws the cached error if the lookup failed, so every call after a failure fails
      // the same way.
      return (MethodHandle) cached.get();
   }

   /**
    * Lookup, name and requested type in, and a call site out as Object: the argument shape that
    * CallSiteCache.site invokes.
    */
   private static MethodType bootstrapType() {
      Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, args);
   }

   /**
    * Must stay equal to the target type of each linked site, because site() rejects any other type
    * and each siteString invokeExact is typed exactly this way.
    */
   private static MethodType stringSiteType() {
      Class[] args = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, args);
   }

   /**
    * Same linking pattern as siteString0, on slot 2; used for the YAML entry name in the default
    * branch.
    */
   private static String siteString1(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(2);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 3; used for the file-name suffix test.
    */
   private static String siteString2(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(3);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 4; used for the product key in the parsed YAML.
    */
   private static String siteString3(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(4);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 5; used for the start of the delete-failure warning.
    */
   private static String siteString4(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(5);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 6; used for the end of the delete-failure warning.
    */
   private static String siteString5(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(6);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 7; used for the start of the read-error warning.
    */
   private static String siteString6(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(7);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 8; used between the error message and the file name.
    */
   private static String siteString7(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(8);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 9; used for the end of the read-error warning.
    */
   private static String siteString8(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(9);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(9, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 10; used for the scan-failure warning.
    */
   private static String siteString9(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(10);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(
               10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(10, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 11; used before the file in the stale-file log line.
    */
   private static String siteString10(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(11);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(
               11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(11, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 12; used after the file in the stale-file log line.
    */
   private static String siteString11(int callSiteId, long linkData) {
      AtomicReferenceArray cache = CallSiteCache.cells;
      CallSiteCache entry = (CallSiteCache) cache.get(12);
      if (entry == null) {
         try {
            entry = CallSiteCache.keep(
               12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            entry = CallSiteCache.keep(12, null, error);
         }
      }

      try {
         MethodHandle dispatcher = ((CallSite) entry.get()).getTarget();
         return (String) dispatcher.invokeExact(callSiteId, linkData);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking. A slot, once filled, is never
    * replaced.
    */
   private static final class CallSiteCache {
      /**
       * Thirteen slots: 0 and 2 through 12 for the twelve siteString methods, and 1 for the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(13);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int index, Object value, LinkageError error) {
         // compareAndSet installs the entry only while the slot is still null, and the slot is
         // then read back. A caller that loses the race gets the winner's entry, and its own is
         // discarded.
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return (CallSiteCache) cells.get(index);
      }

      /**
       * Returns the value or throws the stored error; an entry built with neither returns null.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals the requested type in args[2]. Errors pass through unchanged. Any other
       * throwable, including the ClassCastException or WrongMethodTypeException raised here, is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               CallSite site = (CallSite) result;
               if (!site.getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return result;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * A LinkageError cause is returned as is. Otherwise the last matching check picks the type:
       * a NoSuchMethodException, for example, becomes a NoSuchMethodError with the same message.
       * Unmatched types default to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         } else {
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               linkageError = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               linkageError = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               linkageError = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the original cause when present, and otherwise the
            // exception itself, so the underlying trace is kept.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
         }
      }

      /**
       * The same unchecked rethrow as throwSneaky, used by the siteString methods and their
       * linking.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
