/*
 * Compresses and decompresses byte arrays with zlib streams and builds or extracts zip archives
 * through the bundled zip4j ZipFile, rethrowing any failure unchanged. The error messages these
 * helpers throw come from an encrypted string table: the static initializer sizes the tables and
 * fills roles with ciphertext, and each linkString method then resolves a cached call site whose
 * bootstrap c binds the lookup method a. That method decrypts roles[index] on first use and caches
 * the plaintext in beforeDecrypt. Call-site handles and any linkage errors are cached once per
 * slot in CallSiteLinker.cells, so later calls reuse the first result.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Compression {
   /**
    * Fields from here to encryptedCount are computed when the class initializes and feed the
    * linkString calls as (id, keyMask) pairs or size the string tables. PluginHolder and
    * loadCategory share one expression, as do getInstance and getFile, so zipFiles and deflate
    * pass equal masks.
    */
   private static int decrypted = Integer.reverse(0);
   private static long PluginHolder = Long.reverse(1381879375955928838L);
   private static long getInstance = Long.reverse(6773413839565225984L);
   /**
    * Java int shifts use only the low five bits of the count, and ~102 + 1 equals -102, so this
    * expression rotates 64 right by 102 mod 32 places.
    */
   private static int getPlugin = 64 >>> 102 | 64 << ~102 + 1;
   private static long loadCategory = Long.reverse(1381879375955928838L);
   private static long getFile = Long.reverse(6773413839565225984L);
   private static int blocked = 131072 >>> 112 | 131072 << ~112 + 1;
   private static long expired = Long.reverse(5561219830155749126L);
   /**
    * Sizes beforeDecrypt; every index passed to a() must be below it, or the array access throws.
    */
   private static int configVersion = 25165824 >>> 23 | 25165824 << -23;
   /**
    * Sizes roles; the trailing & ~0 leaves the rotated value unchanged.
    */
   private static int encryptedCount = (-1073741824 >>> 158 | -1073741824 << ~158 + 1) & ~0;
   /**
    * Holds Base64 ciphertext indexed by string id; beforeDecrypt caches the decrypted text under
    * the same index.
    */
   private static String[] roles;
   private static long stringKeySeed;
   private static String[] beforeDecrypt;

   /**
    * Extracts every entry of the archive under the destination path; zip4j errors reach the caller
    * unwrapped through sneakyThrow.
    */
   public static void extractZip(File archive, File destination) {
      try (ZipFile zipFile = new ZipFile(archive)) {
         zipFile.extractAll(destination.toString());
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns zlib-format compressed bytes; an empty array still yields a valid stream header and
    * trailer.
    */
   public static byte[] deflate(byte[] data) {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         // Closing the deflater finishes the compressed stream; reading output before the block
         // ends would return incomplete data.
         try (DeflaterOutputStream deflater = new DeflaterOutputStream(output)) {
            deflater.write(data);
         }

         return output.toByteArray();
      } catch (IOException exception) {
         // The message text is fetched through the string call site in cell 0, so an unreadable
         // string table fails here instead of producing the IOException message.
         throw new RuntimeException(linkString0(getPlugin, loadCategory ^ getFile), exception);
      }
   }

   /**
    * Runs once from the static initializer; any exception escapes class initialization through
    * sneakyThrow, which makes the class unusable for the rest of the JVM run.
    */
   private static void initStrings() {
      try {
         stringKeySeed = 6982077443126768840L;
         long key = stringKeySeed ^ 0x1fd0afb837da92d3L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (4 + 64), (byte) (64 + 5),
                 (byte) (12 + 71), 47, (byte) (11 + 56), 66, (byte) (62 + 5), (byte) (31 + 16), (byte) (67 + 13),
                 (byte) (58 + 17), (byte) (30 + 37), (byte) (46 + 37), (byte) (25 + 28), (byte) (69 + 11),
                 (byte) (15 + 82), (byte) (85 + 15), (byte) (58 + 42), (byte) (65 + 40), (byte) (95 + 15),
                 (byte) (28 + 75)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (31 + 37), 69, 83},
                 StandardCharsets.UTF_8));

         // Spread the 64-bit key over 8 bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         int index = 1;
         while(index < 8){
            // Shifting left by index * 8 drops the higher bytes and >>> 56 keeps the next one; for
            // index 1 this yields the second most significant byte.
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
            ++index;
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         int round = 0;
         while(round < rounds){
            switch(round){
            case 0:
               // Stores the ciphertext entries at indexes 0 to 2 that a() later Base64-decodes and
               // decrypts.
               roles[0] = StringDecoder3.decode("\u00de\u00d7\u00e5\u00f1\u00e7\u00f0\u0119\u00d8\u00db\u00f7\u0114\u0110\u00fa\u0115\u0110\u011b\u00f5\u0114\u0118\u011a\u0126\u00e8\u00fd\u0101\u00ff\u012d\u0107\u00ed\u00ed\u0123\u0114\u0120\u0116\u0135\u0107\u0132\u0135\u0125\u0131\u012b\u0107\u0117\u00f9\u012e\u00fd\u0131\u0124\u011b\u011e\u0121\u0145\u0123\u014a\u0123\u0110\u0111", (byte)15, 66);
               roles[1] = StringCipherE.reveal("\u0114\u00ec\u00f0\u00e5\u011a\u010f\u00e9\u0105\u010a\u00db\u00f7\u0121\u011a\u00e1\u0105\u0106\u00dc\u00f4\u0127\u0104\u00f5\u00ff\u011d\u00e4\u00e5\u0118\u0131\u00fc\u012c\u011b\u010e\u00ee\u0130\u0132\u012e\u0119\u013b\u011a\u0117\u0132\u010f\u013a\u013a\u0105", (byte)15, 65);
               roles[2] = EncodedStrings09.decipher("\u0459\u0431\u0435\u042a\u045f\u0454\u042e\u044a\u044f\u0420\u043b\u043a\u0426\u0435\u0434\u0466\u0467\u0437\u043a\u046d\u0448\u044e\u0451\u0424\u0447\u0431\u043e\u0476\u044e\u0449\u0439\u046f\u0453\u047a\u0472\u043c\u0459\u0473\u0458\u0473\u0453\u0458\u045d\u044a", (byte)15, 67);
               break;
            case 1:
               roles[0] = StringDecoderI.decode("\u00de\u00d7\u00e5\u00f1\u00e7\u00f0\u0119\u00d8\u00db\u00f7\u0114\u0110\u00fa\u0115\u0110\u011b\u00f5\u0114\u0118\u011a\u0126\u00e8\u00fd\u0101\u00ff\u012d\u0107\u00ed\u00ed\u0123\u0114\u0120\u0116\u0135\u0107\u0132\u0135\u0125\u0131\u012b\u0107\u0117\u00fa\u00fb\u0121\u0138\u010f\u0132\u0123\u00ff\u0132\u0138\u0147\u0113\u0110\u0111", (byte)15, 66);
               roles[1] = StringDecoderE2.decrypt("\u0542\u051a\u051e\u0513\u0548\u053d\u0517\u0533\u0538\u0509\u0525\u054f\u0548\u050f\u0533\u0534\u050a\u0522\u0555\u0532\u0523\u052d\u054b\u0512\u0513\u0546\u055f\u052a\u055a\u0549\u053c\u051c\u0531\u051c\u054e\u0563\u053f\u0543\u0549\u0539\u053c\u0567\u0568\u0533", (byte)15, 69);
               roles[2] = ErrorMessages3.decode("\u0114\u00ec\u00f0\u00e5\u011a\u010f\u00e9\u0105\u010a\u00db\u00f6\u00f5\u00e1\u00f0\u00ef\u0121\u0122\u00f2\u00f5\u0128\u0103\u0109\u010c\u00df\u0102\u00ec\u00f9\u0131\u0109\u0104\u00f4\u012a\u0114\u0136\u0130\u012e\u0137\u0118\u00f3\u00f6\u012b\u0108\u012b\u011f\u012f\u00fb\u00fa\u0142\u0101\u0123\u0117\u0112\u0103\u0149\u0110\u0111", (byte)15, 66);
               break;
            case 2:
               roles[0] = StringCipherG.decipher("\u044f\u0458\u041d\u045a\u0460\u0435\u0456\u0451\u041b\u041a\u0442\u0464\u0467\u0463\u0432\u045a\u0421\u0424\u0439\u0459\u0446\u0438\u0435\u0436", (byte)15, 67);
               break;
            case 4:
               roles[0] = CaptchaStringDecoder.reveal("\u00e9\u0112\u00e3\u010a\u0105\u00da\u0118\u00d6\u00d8\u00e9\u0117\u00fc\u0116\u011c\u010d\u011e\u0125\u0110\u00e5\u011c\u0107\u00e3\u0101\u0124\u011c\u0118\u00e2\u010f\u0133\u010e\u00ed\u0115", (byte)15, 65);
               break;
            default:
               break;
            }

            ++round;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   static {
      // Field initializers run before this block in textual order, so configVersion and
      // encryptedCount already hold their values; the arrays must exist before initStrings writes
      // into roles.
      beforeDecrypt = new String[configVersion];
      roles = new String[encryptedCount];
      initStrings();
   }

   /**
    * Reverses deflate: takes zlib-format bytes and returns the original data, failing with a
    * RuntimeException on malformed input.
    */
   public static byte[] inflate(byte[] data) {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         try (InflaterOutputStream inflater = new InflaterOutputStream(output)) {
            inflater.write(data);
            // Flush pushes out data inflated so far, and closing the stream afterwards finishes it
            // before output is read.
            inflater.flush();
         }

         return output.toByteArray();
      } catch (IOException exception) {
         throw new RuntimeException(linkString2(blocked, expired), exception);
      }
   }

   // Looked up by the name "a" from the call-site bootstrap; decrypts and caches an entry of the string table
   private static String a(int index, long keyMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The per-call keyMask is mixed with two fixed constants, so each call site must pass the
      // exact mask its entry was encrypted under or doFinal fails on padding.
      long key = keyMask ^ 0x7aL ^ 0x1fd0afb837da92d3L;
      // A null slot means the entry has not been decrypted yet; afterwards the cached string is
      // returned without touching the cipher.
      if (beforeDecrypt[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (30 + 39), (byte) (34 + 49),
                    (byte) (45 + 2), (byte) (16 + 51), 66, 67, (byte) (24 + 23), (byte) (16 + 64), (byte) (41 + 34),
                    (byte) (37 + 30), (byte) (22 + 61), (byte) (41 + 12), (byte) (55 + 25), (byte) (45 + 52),
                    (byte) (78 + 22), (byte) (72 + 28), (byte) (31 + 74), (byte) (88 + 22), (byte) (38 + 65)},
                    StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (43 + 26), (byte) (63 + 20)},
                    StandardCharsets.UTF_8));
         } catch (Exception exception) {
            // Algorithm lookup failures become an unchecked exception with a table-derived
            // message, so callers see only RuntimeException here.
            throw new RuntimeException(StringDecoderD.unscramble("\u049f\u04ac\u04ab\u046e\u04ae\u04aa\u04a5\u04ae\u04b9\u04a8\u0475\u04a8\u04b6\u04bd\u04b3\u04ad\u04bb\u04c1\u047d\u0807\u07eb\u0807\u080f\u0805\u07f7\u07fb\u0809\u0820\u07eb\u0810", (byte)45, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         int position = 1;
         while(position < 8){
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            ++position;
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Decodes the Base64 text, decrypts it, and reads the plaintext bytes as UTF-8 before
         // caching.
         beforeDecrypt[index] = new String(cipher.doFinal(Base64.getDecoder().decode(roles[index])), StandardCharsets.UTF_8);
      }

      return beforeDecrypt[index];
   }

   /**
    * Adds all given files to the archive, creating it if needed; an empty list is rejected before
    * the archive is opened.
    */
   public static void zipFiles(List<File> files, File archive) {
      if (files.isEmpty()) {
         // The exception message comes from the string call site in cell 3.
         throw new IllegalArgumentException(linkString3(decrypted, PluginHolder ^ getInstance));
      }

      try (ZipFile zipFile = new ZipFile(archive)) {
         zipFile.addFiles(files);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Directories are added recursively through addFolder and plain files through addFile; zip4j
    * errors propagate unwrapped.
    */
   public static void addToZip(File source, File archive) {
      try (ZipFile zipFile = new ZipFile(archive)) {
         if (source.isDirectory()) {
            zipFile.addFolder(source);
         } else {
            zipFile.addFile(source);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Bootstrap for the string call sites; looked up by the name "c" in bootstrapHandle()
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds the static lookup method in this class, adapts its handle to the requested type
         // with asType, and wraps it in a MutableCallSite, which CallSiteLinker.site then checks
         // against that type.
         return new MutableCallSite(lookup.findStatic(Compression.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherM.decrypt("\u04f8\u051a\u051c\u04fc\u0520\u053f\u0537\u054d\u0539\u0508\u0546\u053c\u054a\u0544\u050d\u0532\u0554\u0553\u054b\u0551\u054b\u0520", (byte)20, 69), Compression.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         // The failure message joins the requested call-site name and type with table-derived
         // text.
         throw new RuntimeException(StringDecoderE2.reveal("\u010a\u0117\u0116\u00d9\u0119\u0115\u0110\u0119\u0124\u0113\u00e0\u0113\u0121\u0128\u011e\u0118\u0126\u012c\u00e8\u0472\u0456\u0472\u047a\u0470\u0462\u0466\u0474\u048b\u0456\u047b\u00ff", (byte)20, 65) + name + StringCipherM.unscramble("\u042b", (byte)20, 68) + type.toString(), exception);
      }
   }

   /**
    * Erasure turns the cast to T into a no-op, so checked exceptions leave methods that do not
    * declare them; the RuntimeException return type only lets callers write throw
    * sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Resolves the string call site once and caches it in cell 0, then calls its target with the id
    * and mask to get the decrypted message.
    */
   private static String linkString0(int id, long keyMask) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // The name argument reaches the bootstrap c, which uses it only in its failure
            // message.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A linkage failure is cached, so every later call rethrows the same error through
            // get() without retrying the bootstrap.
            linked = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the call to match (int, long) String exactly, which is the type
         // site() verified against stringSiteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, keyMask);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Caches the handle to the bootstrap c in cell 1 and shares it among all three string call
    * sites.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Compression.class, "c", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted to the matching LinkageError before
            // caching, so get() can rethrow them as unchecked errors.
            linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the signature of c: a lookup, a name and a method type, returning Object.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * The call-site type (int, long) String, which also matches the linkString parameters.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Same scheme as linkString0, using cell 2 for the inflate failure message.
    */
   private static String linkString2(int id, long keyMask) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, keyMask);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Same scheme as linkString0, using cell 3 for the zipFiles empty-list message.
    */
   private static String linkString3(int id, long keyMask) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, keyMask);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it; exactly one of the
    * two is meant to be set.
    */
   private static final class CallSiteLinker {
      final Object value;

      /**
       * Runs the bootstrap with (lookup, name, type); arguments[2] is the expected type, and a
       * non-CallSite result or a target of another type is rejected.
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
            // Errors pass through unchanged, while any other throwable is wrapped in
            // BootstrapMethodError, a LinkageError that callers cache.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      final LinkageError error;
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause directly when it is already a LinkageError; otherwise it picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, with
       * IncompatibleClassChangeError for anything else.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause chain keeps the original exception's cause, or the exception itself when
            // it has none.
            return (LinkageError)error;
         }
      }

      /**
       * Throws the cached linkage error on every call, or else returns the stored value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Rethrows the call-site target's throwable unchanged, including checked exceptions, through
       * the same erasure trick as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      /**
       * One slot per cached link: 0, 2 and 3 hold the string call sites and 1 holds the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         CallSiteLinker created = new CallSiteLinker(value, error);
         // Only the first result stored in a slot is kept; a thread that loses the race discards
         // its own and returns the winner's.
         cells.compareAndSet(cell, null, created);
         return cells.get(cell);
      }
   }
}
