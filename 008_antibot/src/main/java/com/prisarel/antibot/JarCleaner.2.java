/*
 * Scans a plugin data folder for jar files other than the running one and reads a YAML resource
 * from each. Any jar whose parsed entry holds a value equal to the running plugin's version is
 * deleted, or marked for deletion at JVM exit if deleting fails. The resource path, file suffix,
 * map key and log text come from the decryptSite methods. Each of these links a CallSite once
 * through a bootstrap handle and caches the result or the LinkageError in a shared
 * AtomicReferenceArray. decryptStr decrypts Base64 text from the encodedStrings slots that
 * initEncodedStrings fills, so those slots must be filled before any string is decoded.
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
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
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
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Deletes other files in a plugin folder whose YAML entry carries the same value as the running plugin.
 */
public class JarCleaner {

    private static String[] decodedStrings;
    private static int keyIntAn;
    private static final long CACHE_MAX_AGE_MS = 30 * 24 * 60 * 60 * 1000L; // 30 days
    private static int keyIntF;
    private static long keyLongC;
    private static int keyIntAk;
    private static int keyIntAp;
    private static long keyLongAm;
    private static long keyLongAb;
    private static long keyLongAg;
    private static long keyLongG;
    private static int keyIntAq;
    private static int zeroIndexC;
    private static long keyLongL;
    private static int keyIntAf;
    private static long keyLongV;
    private static long keyLongAa;
    private static int keyIntU;
    private static long keyLongO;
    private static long keyLongAj;
    private static int zeroIndexD;
    private static int keyIntX;
    private static long keyLongW;
    private static long keyLongR;
    private static int zeroIndexB;
    private static int keyIntT;
    private static int keyIntQ;
    private static int keyIntI;
    private static Yaml yaml;
    private static long keyLongJ;
    private static long keyLongAd;
    private static int keyIntK;
    private static long keyLongAo;
    private static int zeroIndexE;
    private static int keyIntAi;
    private static int keyIntZ;
    private static long keyLongAe;
    private static int keyIntH;
    private static int keyIntAh;
    private static String[] encodedStrings;
    private static long keyLongM;
    private static int keyIntAc;

    /**
     * Fills slots 0 to 11 of the static encodedStrings array, which decryptStr later reads by
     * index, after setting up a cipher with a key derived the same way as in decryptStr.
     */
    private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
         ObfuscationConstants.keyLongC = -7727836253042972323L;
         // XORs the stored long with the same constant that decryptStr uses, so both derive their
         // key from one formula.
         long key = ObfuscationConstants.keyLongC ^ 0x2063a053e9bedbcbL;
         Cipher cipher = Cipher.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
         javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Takes the long's bytes from most to least significant: for 0x0102030405060708 the loop
         // yields 01, 02, …, 08, because each step shifts byte i to the top and the unsigned shift
         // by 56 brings it back to the bottom.
         for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = (byte)(key << (i*8) >>> 56);
         }
         // The IV is eight zero bytes, so the same key always decrypts the same input the same
         // way.
         cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The loop bound is fixed at one, so only the first case runs
         int passes = 1;
         for (int j = 0; j < passes; j++) {
            switch (j) {
               case 0:
                  ObfuscationConstants.encodedStrings[0] = MessageDecoderE.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[1] = CountDecoder.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[2] = MessageDecoderF.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[3] = ChainDecoder.unscramble("", (byte)66, 69);
                  ObfuscationConstants.encodedStrings[4] = DescriptorDecoder.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[5] = Decoder15.unmask("", (byte)66, 67);
                  ObfuscationConstants.encodedStrings[6] = Decoder10.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[7] = Decoder4.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[8] = ChatStrings.reveal("", (byte)66, 65);
                  ObfuscationConstants.encodedStrings[9] = StringDecoder1.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[10] = ChainDecoder.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[11] = Decoder8.decode("", (byte)66, 66);
                  break;
               case 1:
                  ObfuscationConstants.encodedStrings[0] = Decoder8.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[1] = MessageDecoderF.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[2] = ChatStrings.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[3] = CipherFailureFactory.decipher("", (byte)66, 68);
                  ObfuscationConstants.encodedStrings[4] = MessageDecoderH.reveal("", (byte)66, 65);
                  ObfuscationConstants.encodedStrings[5] = StringDecoder7.reveal("", (byte)66, 65);
                  ObfuscationConstants.encodedStrings[6] = CipherMessageDecoder.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[7] = Decoder6.restore("", (byte)66, 70);
                  ObfuscationConstants.encodedStrings[8] = Decoder10.decode("", (byte)66, 66);
                  ObfuscationConstants.encodedStrings[9] = Decoder2.unscramble("", (byte)66, 69);
                  ObfuscationConstants.encodedStrings[10] = Decoder6.decipher("", (byte)66, 68);
                  ObfuscationConstants.encodedStrings[11] = ExceptionStrings.unmask("", (byte)66, 67);
                  break;
               case 2:
                  ObfuscationConstants.encodedStrings[0] = ExceptionStrings.decode("", (byte)66, 66);
                  break;
               case 4:
                  ObfuscationConstants.encodedStrings[0] = BitDecoder.decipher("", (byte)66, 68);
                  break;
               default:
                  break;
            }
         }
      }

   /**
    * Picks the YAML resource path by plugin type, then checks each regular file in the folder, one
    * at a time, and deletes the matching jars. A failure on one file is caught inside the loop, so
    * the remaining files are still checked.
    */
   public static void cleanPluginFolder(BotPlugin<?> plugin, File pluginDataFolder) {
      final String configPath;
      
      // PRIMARY plugins and all other types read the resource from different paths, each resolved
      // through its own call site.
      if (plugin.getCommandManager().getType() == PluginType.PRIMARY) {
         configPath = decryptSite0(ObfuscationConstants.keyIntN, ObfuscationConstants.keyLongO ^ ObfuscationConstants.keyLongP);
      } else {
         configPath = decryptSite1(ObfuscationConstants.keyIntQ, ObfuscationConstants.keyLongR ^ ObfuscationConstants.keyLongS);
      }
      
      final String currentJarName = plugin.getLoader().getJarFile().getName();
      
      try {
         // listFiles returns null when the folder is not a directory or cannot be read, and the
         // method then does nothing.
         final File[] files = pluginDataFolder.listFiles();
         if (files == null) return;
         
         // Iteration starts at the index held in a static field rather than at a literal zero.
         for (int index = ObfuscationConstants.keyIntT; index < files.length; index++) {
            final File file = files[index];
            if (file.isDirectory()) continue;
            
            final String fileName = file.getName();
            
            // Skip the running jar and files without the expected suffix
            if (currentJarName.equals(fileName) || !fileName.endsWith(decryptSite2(ObfuscationConstants.keyIntU, ObfuscationConstants.keyLongV ^ ObfuscationConstants.keyLongW))) {
               continue;
            }
            
            // This inner catch takes any Throwable, including a failed jar open, a YAML parse
            // error or a ClassCastException from the String cast below. It only logs in verbose
            // mode and then moves on to the next file.
            try {
               final Map<String, Object> yamlEntry = ObfuscationConstants.readYamlEntry(file, configPath);
               if (yamlEntry != null) {
                  // A missing key gives null here, and the equals call below then returns false,
                  // so the file is kept.
                  final String version = (String) yamlEntry.get(decryptSite3(ObfuscationConstants.keyIntX, ObfuscationConstants.keyLongY));
                  
                  // Same value as the running plugin: delete the file, or at exit if that fails
                  if (plugin.getVersion().equals(version)) {
                     if (!file.delete()) {
                        if (DebugSettings.isVerbose()) {
                           ConsoleLogger.log(decryptSite4(ObfuscationConstants.keyIntZ, ObfuscationConstants.keyLongAa ^ ObfuscationConstants.keyLongAb) + fileName + decryptSite5(ObfuscationConstants.keyIntAc, ObfuscationConstants.keyLongAd ^ ObfuscationConstants.keyLongAe));
                        }
                        // Runs only when delete returns false, for example when the file is
                        // locked, and asks the JVM to remove it on normal shutdown instead.
                        file.deleteOnExit();
                     }
                  }
               }
            } catch (Throwable t) {
               if (DebugSettings.isVerbose()) {
                  ConsoleLogger.log(decryptSite6(ObfuscationConstants.keyIntAf, ObfuscationConstants.keyLongAg)+ t.getMessage() +decryptSite7(ObfuscationConstants.keyIntAh & ObfuscationConstants.keyIntAi, ObfuscationConstants.keyLongAj)+ fileName +decryptSite8(ObfuscationConstants.keyIntAk & ObfuscationConstants.keyIntAl, ObfuscationConstants.keyLongAm));
               }
            }
         }
      } catch (Exception x) {
         // Reached only by exceptions raised outside the per-file try, such as a failure while
         // resolving the path or suffix strings.
         x.printStackTrace();
         ConsoleLogger.log(decryptSite9(ObfuscationConstants.keyIntAn, ObfuscationConstants.keyLongAo));
      }
   }

   /**
    * Passes every entry of a directory to cleanFile.
    */
   private static void cleanDirectory(BotPlugin<?> plugin, File directory) throws IOException {
      // Hands each entry from the starting index onward to cleanFile. An unreadable directory
      // gives null from listFiles and is skipped.
      File[] files = directory.listFiles();
      if (files == null) return;

      for (int index = ObfuscationConstants.keyIntF; index < files.length; index++) {
         ObfuscationConstants.cleanFile(plugin, files[index]);
      }
   }

    /**
     * Returns the YAML document stored at entryName inside the jar, or null when entryName is
     * null, the entry is absent or the document parses to null. Both streams are closed on every
     * path, and any failure is rethrown unchecked through rethrow.
     */
    @Nullable
   public static Map<String, Object> readYamlEntry(File file, String entryName) {
      try {
         if (entryName != null) {
            // Opening the jar throws if the file is not a valid zip archive, and that error
            // reaches the caller through the outer catch.
            JarFile jarFile = new JarFile(file);
            JarEntry entry;
            Map map = null;
            try {
               entry = jarFile.getJarEntry(entryName);
               if (entry != null) {
                  InputStream inputStream = jarFile.getInputStream(entry);
                  try {
                     // The result is cast to a raw Map, so a YAML document whose top level is a
                     // list or a scalar throws ClassCastException here.
                     map = (Map) ObfuscationConstants.yaml.load(inputStream);
                  } catch (Throwable t) {
                     // When the index is zero, the singleton list returns the stream itself, so
                     // this test works as a null check before close. The stream is then closed and
                     // the original error is rethrown.
                     if (Collections.singletonList(inputStream).get(ObfuscationConstants.zeroIndexC) != null) {
                        inputStream.close();
                     }
                     throw t;
                  }
                  // The stream is closed on the success path after parsing, using the same
                  // singleton-list null check.
                  if (Collections.singletonList(inputStream).get(ObfuscationConstants.zeroIndexA) != null) {
                     inputStream.close();
                  }
               }
            } catch (Throwable t) {
               // Closes the jar on any failure inside the inner block before the error is
               // rethrown, so a broken entry does not leave the file open.
               if (Collections.singletonList(jarFile).get(ObfuscationConstants.zeroIndexE) != null) {
                  jarFile.close();
               }
               throw t;
            }
            // A present entry returns the parsed map, even when parsing produced null, after
            // closing the jar.
            if (entry != null) {
               if (Collections.singletonList(jarFile).get(ObfuscationConstants.zeroIndexB) != null) {
                  jarFile.close();
               }
               return map;
            }
            // A missing entry still closes the jar before falling through to the null return.
            if (Collections.singletonList(jarFile).get(ObfuscationConstants.zeroIndexD) != null) {
               jarFile.close();
            }
         }
         return null;
      } catch (Throwable t) {
         // rethrow throws the original Throwable itself, so checked exceptions such as IOException
         // reach the caller unchanged and unwrapped.
         throw rethrow(t);
      }
   }

    /**
     * Decrypts and caches the string at one index. Later calls with the same index return the
     * cached value without using pathKey at all.
     */
    private static String decryptStr(int index, long pathKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
         long seed = pathKey;
         // XOR with 34 flips bits 1 and 5 of the key before the shared constant is applied. For
         // example, a pathKey of 0 becomes 34 before the second XOR.
         seed ^= 34;
         long key = seed ^ 0x2063a053e9bedbcbL;
         // A slot is filled only the first time it is requested. Two threads racing here may both
         // decrypt the string, and the last write is kept.
         if (ObfuscationConstants.decodedStrings[index] == null) {
            Cipher cipher;
            javax.crypto.SecretKeyFactory skf;
            try {
               cipher = Cipher.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
               skf = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
               // A provider lookup failure is turned into an unchecked RuntimeException whose
               // message also comes from a decoder call.
               throw new RuntimeException(BitDecoder.restore("", (byte)12, 70));
            }
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
               // The key bytes are split the same way as in initEncodedStrings: most significant
               // byte first, one byte per slot.
               keyBytes[i] = (byte)(key << (i*8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then the bytes are decrypted, and the plaintext is read as
            // UTF-8. A wrong key usually ends in BadPaddingException from doFinal.
            ObfuscationConstants.decodedStrings[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(ObfuscationConstants.encodedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
         }
         return ObfuscationConstants.decodedStrings[index];
      }

   // Throws any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Type erasure makes this cast do nothing at run time, so the Throwable is thrown as is.
      // Returning RuntimeException lets callers write "throw rethrow(t)", which tells the compiler
      // the method ends there.
      throw (T) thrown;
   }

   // Each decryptSite method resolves its call site once through the bootstrap method of ObfuscationConstants
   private static String decryptSite0(int index, long key) {
      // Cell 0 belongs to this method, and cell 1 is reserved for the bootstrap handle. A null
      // cell means no linking has been tried yet.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // Calls the bootstrap with a Lookup, a name and the (int, long) to String type, just
            // as invokedynamic linking would.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // A linking failure is cached as well, so every later call rethrows the same error
            // without trying to link again.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the exact (int, long) String signature. The cast to String and the
         // primitive argument types are part of that match, so changing either one makes the call
         // fail with WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Errors from the target method pass through unwrapped, checked ones included.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Finds the static bootstrap method once and stores it in cell 1, which every decryptSite
    * method shares. Reflective failures are turned into the matching LinkageError before they are
    * cached.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
                  MethodHandles.lookup().findStatic(ObfuscationConstants.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches the usual bootstrap shape of Lookup, name and MethodType. The return type is Object,
    * and site() checks that the result is a CallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * This type is passed to the bootstrap as its third argument, and site() compares the returned
    * target's type against it.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as decryptSite0, using cell 2.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 10, the last of the eleven cells, which matches the array size in CallSiteLinkage.
    */
   private static String decryptSite9(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linking result, either a value or a LinkageError, so that cached successes and
    * cached failures are stored and read the same way.
    */
   private static final class CallSiteLinkage {
      /**
       * Eleven slots: cell 1 for the bootstrap handle and cells 0 and 2 to 10 for the ten
       * decryptSite methods.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first result be stored. The method then returns whatever
         // the cell holds, so threads that lose a race still use the winner's result.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error instead of returning a value, which makes a cached failure repeat
       * on every call.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
       * whose target type equals arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // A bootstrap that returns a CallSite of the wrong type fails here rather than later
            // inside invokeExact.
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

      /**
       * Turns a reflective lookup exception into a LinkageError so it can be stored in a cell.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError that is already present as the cause is returned as it is, without
         // wrapping.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // IncompatibleClassChangeError is the fallback. The checks below replace it with the
         // closer error for access, method and field failures, for example NoSuchMethodException
         // becomes NoSuchMethodError.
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
         // The cause becomes the original exception's cause when there is one, otherwise the
         // exception itself, so the stack trace keeps the first failure.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, kept inside this class for the decryptSite methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
