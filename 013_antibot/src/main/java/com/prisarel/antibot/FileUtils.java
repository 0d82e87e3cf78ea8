/*
 * Provides file and stream helpers (buffered opening, creating, copying, extracting resources,
 * hashing, Base64 reading, recursive listing and deleting, free-name search and age checks), plus
 * a layer that supplies string constants at run time. The static block fills encodedStrings with
 * Base64 ciphertext. Each linkString method caches, in CallSiteLinker.cells, a MutableCallSite
 * built by the bootstrap c; its target is the decrypting method, which turns a slot into text with
 * a DESKeySpec key derived from the seed and caches the result in decodedStrings. Class
 * initialization must finish before any lookup, and the cells and caches are shared by all
 * threads. Streams are closed on every path through a singletonList null check whose index is
 * always 0.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileUtils {

   private static int encodedStringCount;
   private static int listStartIndex;
   private static int copyOutCloseIndex;
   private static int extractCloseIndex;
   private static int joinEndTrim;
   private static int base64OptionCount;
   private static int copyOutErrorCloseIndex;
   private static int singlePartCount;
   private static int writeOptionCount;
   private static int uniqueNameStart;
   private static int writeErrorCloseIndex;
   private static int newerResult;
   /**
    * Cache of decrypted texts with four slots, since decodedStringCount is Integer.reverse(1 <<
    * 29) = 4. A slot stays null until the decrypting method first fills it, and it is indexed in
    * step with encodedStrings.
    */
   private static String[] decodedStrings;
   private static int extractedResult;
   private static long regexSeedA;
   private static int hashCloseIndex;
   private static int joinIndex;
   /**
    * Base64 ciphertext for each slot. It has four entries, because 1 << 18 rotated right by 16 (80
    * mod 32) is 4, and initDecodedStrings fills it once during class initialization.
    */
   private static String[] encodedStrings;
   private static int copyInErrorCloseIndex;
   private static int base64ErrorCloseIndex;
   private static int hashOptionCount;
   private static int base64CloseIndex;
   /**
    * Rotating zero by any amount stays zero, so this index is 0. It and the two charset seeds are
    * set before the static block runs because they are declared above it.
    */
   private static int urlCharsetIndex = (0 >>> 203 | 0 << ~203 + 1) & ~0;
   private static int extractSkipCloseIndex;
   private static long messageSeed;
   private static long regexSeedB;
   private static int writeCloseIndex;
   private static int missingSourceResult;
   private static int linkOptionCount;
   private static int decodedStringCount;
   private static int copiedResult;
   private static int formatArgCount;
   private static int existsResult;
   private static int copyInCloseIndex;
   private static int copyOutOptionCount;
   private static int copyInOptionCount;
   private static int appendFlag;
   private static long charsetSeedA = Long.reverse(-1841094935409757153L);
   private static int hashErrorCloseIndex;
   private static int joinMask;
   private static int joinStartIndex;
   /**
    * charsetSeedA and charsetSeedB are used only XORed together, as the seed passed with
    * urlCharsetIndex when getClassLocation fetches its charset name.
    */
   private static long charsetSeedB = Long.reverse(5044031582654955520L);
   private static long joinSeed;
   private static int regexIndex = Integer.reverse(Integer.MIN_VALUE);
   private static int messageIndex;
   private static long cipherSeed;
   private static int olderResult;
   private static int skipResult;
   private static int extractErrorCloseIndex;
   private static int deleteStartIndex;
   private static int formatIndex;
   private static int mkdirFailResult;

   static {
      // The static block sets every constant before allocating the arrays and calling
      // initDecodedStrings, which writes four slots; calling it earlier would hit null arrays.
      // Integer.reverse(Integer.MIN_VALUE) is 1, Integer.reverse(0) is 0 and any rotation of 0 is
      // 0.
      regexSeedA = Long.reverse(-1841094935409757153L);
      regexSeedB = Long.reverse(5044031582654955520L);
      singlePartCount = Integer.reverse(Integer.MIN_VALUE);
      // Int shifts use only the low five bits of the distance. So 512 >>> 72 is 512 >>> 8 = 2, and
      // 512 << -72 is 512 << 24, which overflows to 0. That makes joinIndex 2.
      joinIndex = 512 >>> 72 | 512 << ~72 + 1;
      joinMask = Integer.reverse(-1);
      joinSeed = Long.reverse(-6885126518064712673L);
      joinStartIndex = Integer.reverse(0);
      joinEndTrim = Integer.reverse(Integer.MIN_VALUE);
      uniqueNameStart = Integer.reverse(0);
      // 2^26 >>> 26 = 1 and 2^26 << 6 overflows to 0, so formatArgCount is 1. copiedResult,
      // existsResult and messageIndex reduce the same way to 1, 1 and 3.
      formatArgCount = 67108864 >>> 122 | 67108864 << -122;
      formatIndex = Integer.reverse(0);
      listStartIndex = 0 >>> 248 | 0 << -248;
      deleteStartIndex = Integer.reverse(0);
      base64OptionCount = Integer.reverse(0);
      base64CloseIndex = (0 >>> 192 | 0 << ~192 + 1) & ~0;
      base64ErrorCloseIndex = Integer.reverse(0);
      hashOptionCount = 0 >>> 22 | 0 << -22;
      hashCloseIndex = Integer.reverse(0);
      hashErrorCloseIndex = (0 >>> 162 | 0 << -162) & ~0;
      copyInOptionCount = Integer.reverse(0);
      copyOutOptionCount = 0 >>> 68 | 0 << ~68 + 1;
      copiedResult = (4096 >>> 140 | 4096 << ~140 + 1) & ~0;
      copyOutCloseIndex = Integer.reverse(0);
      copyInCloseIndex = 0 >>> 175 | 0 << ~175 + 1;
      copyOutErrorCloseIndex = Integer.reverse(0);
      copyInErrorCloseIndex = 0 >>> 30 | 0 << -30;
      missingSourceResult = (0 >>> 167 | 0 << ~167 + 1) & ~0;
      messageIndex = (768 >>> 200 | 768 << -200) & ~0;
      messageSeed = Long.reverse(-6885126518064712673L);
      skipResult = Integer.reverse(0);
      extractSkipCloseIndex = Integer.reverse(0);
      extractedResult = Integer.reverse(Integer.MIN_VALUE);
      extractCloseIndex = Integer.reverse(0);
      extractErrorCloseIndex = Integer.reverse(0);
      writeOptionCount = Integer.reverse(0);
      writeCloseIndex = Integer.reverse(0);
      writeErrorCloseIndex = Integer.reverse(0);
      appendFlag = Integer.reverse(0);
      existsResult = 256 >>> 40 | 256 << ~40 + 1;
      mkdirFailResult = Integer.reverse(0);
      linkOptionCount = Integer.reverse(0);
      olderResult = Integer.reverse(Integer.MIN_VALUE);
      newerResult = 0 >>> 35 | 0 << ~35 + 1;
      decodedStringCount = Integer.reverse(536870912);
      encodedStringCount = (262144 >>> 80 | 262144 << ~80 + 1) & ~0;
      // Both arrays must exist before initDecodedStrings stores into encodedStrings and before any
      // lookup reads decodedStrings.
      decodedStrings = new String[decodedStringCount];
      encodedStrings = new String[encodedStringCount];
      initDecodedStrings();
   }

   @CheckReturnValue
   public static BufferedOutputStream openBufferedOutputStream(File file, int bufferSize, OpenOption... options) throws IOException {
      // BufferedOutputStream rejects a bufferSize of zero or less with IllegalArgumentException.
      // With no options, Files.newOutputStream creates the file or truncates an existing one.
      return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
   }

   public static boolean ensureFileExists(File file) throws IOException {
      // appendFlag is 0, so this calls createFile with force false, where an existing file counts
      // as success and is left untouched.
      return createFile(file, appendFlag != 0);
   }

   public static List<Path> listFilesRecursive(File file) {
      // Only non-directory entries are collected; directories are descended into but not added
      // themselves. A missing path or a plain file gives an empty list, and a null from listFiles
      // is treated as no children.
      ArrayList files = new ArrayList();
      if(file.exists() && file.isDirectory()) {
         File[] children = file.listFiles();
         if(children != null) {
            File[] entries = children;
            int count = entries.length;

            // listStartIndex is 0, so every entry is visited, and the recursion depth follows the
            // directory depth.
            for(int index = listStartIndex; index < count; ++index) {
               File child = entries[index];
               if(child.isDirectory()) {
                  files.addAll(listFilesRecursive(child));
               } else {
                  files.add(child.toPath());
               }
            }
         }
      }

      return files;
   }

   // Fills the table of encrypted string entries
   private static void initDecodedStrings() {
      // Runs during class initialization. Any failure, checked or not, is rethrown unchanged
      // through sneakyThrow and so fails the initialization of FileUtils.
      try {
         cipherSeed = -563367129639235993L;
         long keySeed = cipherSeed ^ 0x219dd3faec07e2f9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (68 + 1), (byte) (29 + 54),
               (byte) (2 + 45), (byte) (63 + 4), (byte) (48 + 18), (byte) (9 + 58), (byte) (7 + 40), 80,
               (byte) (46 + 29), (byte) (45 + 22), (byte) (43 + 40), (byte) (25 + 28), (byte) (25 + 55),
               (byte) (27 + 70), (byte) (9 + 91), (byte) (70 + 30), (byte) (85 + 20), (byte) (19 + 91),
               (byte) (45 + 58)}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (30 + 39), 83},
               StandardCharsets.UTF_8));
         byte[] cipherKey = new byte[8];
         cipherKey[0] = (byte) (int) (keySeed >>> 56);
         for (int i = 1; i < 8; i++) {
            cipherKey[i] = (byte) (int) (keySeed << i * 8 >>> 56);
         }
         cipher.init(2, factory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop runs once, at index 0, storing four ciphertexts into slots 0 to 3
         // that the decrypting method later reads by index.
         int count = 1;
         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = TextDecoder.decode("\u013c\u013c\u013e\u0122\u0132\u014d\u0155\u0153\u0147\u0129\u012a\u011f",
                        (byte) 44, 66);
                  encodedStrings[1] = LiteralDecoder.decode("\u04a4\u04ac\u0481\u046d\u0493\u04b3\u04a7\u0490\u046c\u04b2\u048c\u0481",
                        (byte) 44, 68);
                  encodedStrings[2] = MessageDecoder.decode("\u04a3\u0482\u048a\u04ad\u048f\u0485\u0487\u048d\u04b4\u0491\u0484\u0481",
                        (byte) 44, 68);
                  encodedStrings[3] = PayloadDecoder.decode("\u013f\u0142\u0151\u0128\u013e\u014d\u0134\u0145\u014a\u0159\u014c\u0117\u0119\u015d\u013a\u015b\u014f\u013e\u0142\u0143\u015d\u0165\u0125\u0167\u0147\u0131\u0145\u0160\u0168\u0124\u0127\u0121\u0146\u0167\u0161\u0151\u0140\u0149\u014e\u0161\u014e\u0172\u016a\u016c\u0152\u0158\u016d\u0153\u0158\u015c\u013b\u0152\u0155\u0165\u0142\u015a\u017a\u0163\u0161\u0189\u0178\u0157\u0186\u0167",
                        (byte) 44, 66);
                  break;
               case 1:
                  encodedStrings[0] = TokenDecoder.decode("\u0485\u048f\u04af\u0495\u04a2\u0473\u04b2\u04b7\u048b\u0472\u048c\u0481",
                        (byte) 44, 67);
                  encodedStrings[1] = SymbolDecoder.decode("\u048b\u046d\u04af\u0493\u0488\u046e\u048b\u0490\u04b8\u04a9\u0477\u0481",
                        (byte) 44, 67);
                  encodedStrings[2] = GlyphDecoder.decode("\u0530\u054e\u0555\u051c\u0533\u0520\u051e\u0547\u0543\u0525\u0559\u0530",
                        (byte) 44, 70);
                  encodedStrings[3] = BlockDecoder.decode("\u04a1\u04a4\u04b3\u048a\u04a0\u04af\u0496\u04a7\u04ac\u04bb\u04ae\u0479\u047b\u04bf\u049c\u04bd\u04b1\u04a0\u04a4\u04a5\u04bf\u04c7\u0487\u04c9\u04a9\u0493\u04a7\u04c2\u04ca\u0486\u0489\u0483\u04a8\u04c9\u04c3\u04b3\u04a2\u04ab\u04b0\u04c3\u04b0\u04d4\u04cc\u04ce\u04b4\u04ba\u04cf\u04b5\u04ba\u04be\u049d\u04b4\u04b7\u04c4\u04e5\u04b6\u04e2\u04c1\u04ea\u049f\u04b6\u04e7\u04c6\u04f2",
                        (byte) 44, 67);
                  break;
               case 2:
                  encodedStrings[0] = RecordDecoder.decode("\u0519\u053d\u0530\u0523\u055c\u055a\u0521\u0544\u053c\u0521\u0555\u0530",
                        (byte) 44, 70);
                  break;
               case 4:
                  encodedStrings[0] = EntryDecoder.decode("\u0481\u0487\u0492\u046c\u048d\u0484\u0475\u0496\u0486\u04ba\u0484\u04b8\u04b4\u0492\u047e\u047d\u048d\u04bd\u04b7\u04bb\u0481\u04b5\u048c\u048d",
                        (byte) 44, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static File nextAvailableFile(File dir, String pattern) {
      // uniqueNameStart and formatIndex are 0 and formatArgCount is 1, so the pattern receives one
      // integer argument counting up from 0.
      int index = uniqueNameStart;
      // Candidates are built in the parent of the given File, so results sit beside it rather than
      // inside it. A null parent makes them relative to the working directory.
      File parent = dir.getParentFile();

      File candidate;
      // Example: with pattern "run-%d.log" and both run-0.log and run-1.log present, the loop
      // tries 0 and 1 and returns run-2.log. A pattern that ignores its argument yields one fixed
      // name, so the loop ends only when that name is free.
      do {
         Object[] args = new Object[formatArgCount];
         args[formatIndex] = index++;
         candidate = new File(parent, String.format(pattern, args));
      } while(candidate.exists());

      return candidate;
   }

   // Decrypts the table entry at the given index once and caches the result
   private static String a(int arrayIndex, long keyMixin) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is keyMixin XORed with both constants. Its eight bytes, most significant first,
      // feed DESKeySpec, so each call site's seed selects the key for its slot.
      long key = keyMixin ^ 0x62L ^ 0x219dd3faec07e2f9L;
      // Decryption happens once per slot in single-threaded use. The check-then-store is
      // unsynchronized, so concurrent first calls may both decrypt and store equal texts.
      if(decodedStrings[arrayIndex] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), (byte) (61 + 8), (byte) (58 + 25),
                  (byte) (10 + 37), (byte) (18 + 49), (byte) (40 + 26), (byte) (51 + 16), (byte) (14 + 33),
                  (byte) (15 + 65), (byte) (14 + 61), (byte) (53 + 14), (byte) (59 + 24), 53, (byte) (48 + 32),
                  (byte) (28 + 69), 100, (byte) (74 + 26), (byte) (84 + 21), (byte) (59 + 51), (byte) (40 + 63)},
                  StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (5 + 78)},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decodeMessage("\u0146\u0153\u0152\u0115\u0155\u0151\u014c\u0155\u0160\u014f\u011c\u014f\u015d\u0164\u015a\u0154\u0162\u0168\u0124\u04bd\u04af\u04ac\u048d\u04b9\u04c1\u049f\u04c5\u04c7\u04b0\u04b8\u04b7\u04c4",
                  (byte) 50, 66));
         }
         // Byte i comes from shifting left by i*8 and then right by 56, so byte 0 is the top byte
         // of key and byte 7 the lowest.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE with a fresh eight-byte IV. doFinal then works on the
         // Base64-decoded slot, and its output is read as UTF-8.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[arrayIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[arrayIndex])), StandardCharsets.UTF_8);
      }

      return decodedStrings[arrayIndex];
   }

   public static boolean extractResource(String resourcePath, File outputFile) throws IOException {
      // A null stream is reported as an IOException naming resourcePath, prefixed by the text at
      // slot messageIndex (3).
      InputStream in = StringCrypto.getResource(resourcePath);
      int skipped;
      extract: {
         int extracted;
         try {
            // The throw is still inside the try, and the catch's null check keeps it from closing
            // a null stream.
            if(in == null) {
               throw new IOException(linkString0(messageIndex, messageSeed) + resourcePath);
            }

            // ensureFileExists is also true for an existing file, which writeStreamToFile then
            // truncates and overwrites. It is false when parent directories cannot be made or
            // createNewFile finds the file already there; skipResult 0 then gives false without
            // writing.
            if(!ensureFileExists(outputFile)) {
               skipped = skipResult;
               break extract;
            }

            writeStreamToFile(in, outputFile);
            extracted = extractedResult;
         } catch (Throwable e) {
            // singletonList(in).get(0) returns in itself, since every close index here is 0, so
            // this is only a null check before closing.
            if(Collections.singletonList(in).get(extractErrorCloseIndex) != null) {
               in.close();
            }
            throw e;
         }
         if(Collections.singletonList(in).get(extractCloseIndex) != null) {
            in.close();
         }
         // extractedResult is 1, so a completed write returns true. The labelled block is left
         // with skipped set only on the early-exit path, which closes the stream below.
         return (extracted & 1) != 0;
      }
      if(Collections.singletonList(in).get(extractSkipCloseIndex) != null) {
         in.close();
      }
      return (skipped & 1) != 0;
   }

   public static String readFileBase64(File file) throws IOException {
      // base64OptionCount is 0, so the file opens with the default read option. The whole file is
      // held in memory before its Base64 form is built with the standard alphabet and padding.
      InputStream in = openInputStream(file, new OpenOption[base64OptionCount]);
      String encoded;
      try {
         byte[] data = StringCrypto.readAll(in);
         // Encoder output is ASCII, so the platform default charset used by this String
         // constructor does not change it.
         encoded = new String(Base64.getEncoder().encode(data));
      } catch (Throwable e) {
         if(Collections.singletonList(in).get(base64ErrorCloseIndex) != null) {
            in.close();
         }
         throw e;
      }
      if(Collections.singletonList(in).get(base64CloseIndex) != null) {
         in.close();
      }

      return encoded;
   }

   public static boolean deleteRecursively(File file) {
      // Children are deleted first so the directory is empty when its own delete runs. Their
      // results are ignored, so one undeletable child makes the final delete fail and false is
      // returned. File.isDirectory follows symbolic links, so a link to a directory has its
      // target's contents removed before the link itself.
      if(file.isDirectory()) {
         File[] children = file.listFiles();
         if(children != null) {
            File[] entries = children;
            int count = entries.length;

            for(int index = deleteStartIndex; index < count; ++index) {
               deleteRecursively(entries[index]);
            }
         }
      }

      return file.delete();
   }

   public static boolean createFile(File file, boolean force) throws IOException {
      // Without force, an existing file returns existsResult, which is 1, so true. With force,
      // createNewFile returns false for an existing file because it never overwrites.
      if(!force && file.exists()) {
         return existsResult != 0;
      } else {
         File parent = file.getParentFile();
         // Missing parents are created with mkdirs. If that fails, the result is mkdirFailResult,
         // which is 0, so false, and the file itself is not attempted.
         if(parent != null && !parent.exists() && !parent.mkdirs()) {
            return mkdirFailResult != 0;
         }

         return file.createNewFile();
      }
   }

   public static void writeStreamToFile(InputStream in, File output) throws IOException {
      // writeOptionCount is 0, so default options create or truncate the output before the copy.
      // Only the output stream is closed here; the caller keeps ownership of in.
      BufferedOutputStream out = openOutputStream(output, new OpenOption[writeOptionCount]);
      try {
         StringCrypto.copyStream(in, out);
      } catch (Throwable e) {
         // Index 0 makes get return out itself, so this is just a null check before closing on
         // failure.
         if(Collections.singletonList(out).get(writeErrorCloseIndex) != null) {
            out.close();
         }
         throw e;
      }
      if(Collections.singletonList(out).get(writeCloseIndex) != null) {
         out.close();
      }
   }

   @CheckReturnValue
   public static BufferedOutputStream openOutputStream(File file, OpenOption... options) throws IOException {
      // Without options the file is created or truncated. The caller must close the returned
      // stream, as @CheckReturnValue signals.
      return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
   }

   public static String hashFile(File file, MessageDigest digest) throws IOException {
      // hashOptionCount is 0, so the file opens with the default read option. The stream is closed
      // on both paths through the index-0 null check.
      BufferedInputStream in = openInputStream(file, new OpenOption[hashOptionCount]);
      String hash;
      try {
         hash = StringCrypto.digestToHex(in, digest);
      } catch (Throwable e) {
         if(Collections.singletonList(in).get(hashErrorCloseIndex) != null) {
            in.close();
         }
         throw e;
      }
      if(Collections.singletonList(in).get(hashCloseIndex) != null) {
         in.close();
      }

      return hash;
   }

   public static File getClassLocation(Class<?> clazz) {
      try {
         // The code-source URL path is percent-decoded, for example %20 back to a space, using the
         // charset name from slot urlCharsetIndex (0). The resulting File points at the jar or
         // class directory holding clazz.
         String path = URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), linkString1(urlCharsetIndex, charsetSeedA ^ charsetSeedB));
         return new File(path);
      } catch (UnsupportedEncodingException e) {
         // Raised only if that charset name is unsupported; it is wrapped so callers need not
         // declare it.
         throw new RuntimeException(e);
      }
   }

   @CheckReturnValue
   public static BufferedInputStream openInputStream(File file, OpenOption... options) throws IOException {
      // No options means the default read option, and the caller owns and must close the stream.
      return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
   }

   // Bootstrap that links each string call site to the decrypting method
   private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // findStatic resolves a static method of FileUtils from a byte-built name and a
         // descriptor decrypted with the shown arguments. asType then adapts it to the call site's
         // type, which is (int, long) to String from decoderType, and it becomes the target of a
         // MutableCallSite. Any failure becomes a RuntimeException whose message carries name and
         // type.
         return new MutableCallSite(caller.findStatic(FileUtils.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0503\u0525\u0527\u0507\u052b\u054a\u0542\u0558\u0544\u0513\u0551\u0547\u0555\u054f\u0518\u053d\u055f\u055e\u0556\u055c\u0556\u052b",
               (byte) 31, 69), FileUtils.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorTextDecoder.decode("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0497\u0489\u0486\u0467\u0493\u049b\u0479\u049f\u04a1\u048a\u0492\u0491\u049e\u0117",
               (byte) 31, 66) + name + ErrorPartDecoder.decode("\u0515", (byte) 31, 69)
               + type.toString(), e);
      }
   }

   public static boolean copyFile(File from, File to) throws IOException {
      // The destination is prepared first. If ensureFileExists returns false, the source is never
      // opened and missingSourceResult, 0, gives false. An existing destination is truncated and
      // overwritten.
      if(ensureFileExists(to)) {
         InputStream in = openInputStream(from, new OpenOption[copyInOptionCount]);
         int copied;
         try {
            // The output is nested inside the input's try, so it is closed before the input on
            // both paths. A failure while opening the output still closes the input in the outer
            // catch.
            OutputStream out = openOutputStream(to, new OpenOption[copyOutOptionCount]);
            try {
               StringCrypto.copyStream(in, out);
               copied = copiedResult;
            } catch (Throwable e) {
               if(Collections.singletonList(out).get(copyOutErrorCloseIndex) != null) {
                  out.close();
               }
               throw e;
            }
            if(Collections.singletonList(out).get(copyOutCloseIndex) != null) {
               out.close();
            }
         } catch (Throwable e) {
            if(Collections.singletonList(in).get(copyInErrorCloseIndex) != null) {
               in.close();
            }
            throw e;
         }
         if(Collections.singletonList(in).get(copyInCloseIndex) != null) {
            in.close();
         }

         // copiedResult is 1 (4096 rotated right by 12), so a finished copy returns true.
         return (copied & 1) != 0;
      } else {
         return missingSourceResult != 0;
      }
   }

   public static String stripExtension(File file) {
      String name = file.getName();
      // The name is split with the regex from slot regexIndex (1). If more than one part results,
      // every part but the last is rejoined with the text from slot 2 (2 & -1); singlePartCount is
      // 1, joinStartIndex 0 and joinEndTrim 1. Example: parts a, b, c give a and b rejoined. A
      // name made only of separator matches splits to zero parts, so copyOfRange gets end -1 and
      // throws.
      String[] parts = name.split(linkString2(regexIndex, regexSeedA ^ regexSeedB));
      return parts.length == singlePartCount ?name:String.join(linkString3(joinIndex & joinMask, joinSeed), Arrays.copyOfRange(parts, joinStartIndex, parts.length - joinEndTrim));
   }

   public static boolean isOlderThan(File file, long minAgeMillis) throws IOException {
      // linkOptionCount is 0, so symbolic links are followed. Age is measured from creationTime,
      // not modification time; where the file system lacks creation times, an
      // implementation-specific default value is returned.
      BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[linkOptionCount]);
      long lastModified = attributes.creationTime().toMillis();
      long elapsed = System.currentTimeMillis() - lastModified;
      // olderResult is 1 and newerResult 0. Example: created 5000 ms ago with minAgeMillis 3000
      // gives 5000 >= 3000, so true, and equality also counts as older. A creation time in the
      // future makes elapsed negative, giving false for any non-negative minimum.
      return elapsed >= minAgeMillis?(olderResult & 1) != 0:(newerResult & 1) != 0;
   }

   @CheckReturnValue
   public static BufferedInputStream openBufferedInputStream(File file, int bufferSize, OpenOption... options) throws IOException {
      // A bufferSize of zero or less makes BufferedInputStream throw IllegalArgumentException.
      return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
   }

   /**
    * The cast to the type parameter is erased, so any Throwable, checked ones included, is
    * rethrown as is. The RuntimeException return type lets callers write throw sneakyThrow(t) to
    * end the path.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Slot 0 of CallSiteLinker.cells caches this call site. The first call builds it through the
    * bootstrap handle with a fixed name and the (int, long) to String type, and a LinkageError is
    * cached as well. The target is then invoked exactly with index and seed, and any throwable
    * passes through unchanged.
    */
   private static String linkString0(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to the bootstrap c, found with bootstrapType. Reflective failures are
    * translated by failure and cached, so every later lookup rethrows the same error.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1,
                  MethodHandles.lookup()
                  .findStatic(FileUtils.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Lookup, String and MethodType returning Object match c's declared signature exactly, which
      // findStatic requires.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decoderType() {
      // This shape matches the invokeExact calls in every linkString method, and site checks that
      // the built call site has exactly this type.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as linkString0, cached in cell 2, and used by getClassLocation for the charset
    * name.
    */
   private static String linkString1(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cached in cell 3; it supplies the split regex to stripExtension.
    */
   private static String linkString2(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cached in cell 4 and linked under a different name from the other three; it supplies the join
    * separator to stripExtension.
    */
   private static String linkString3(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Each instance records the outcome of one link attempt: either a value or the LinkageError it
    * raised. cells holds one instance per slot, with 0, 2, 3 and 4 for string sites and 1 for the
    * bootstrap handle.
    */
   private static final class CallSiteLinker {

      /**
       * Five cells, indexed 0 to 4; an empty cell means that slot has not been linked yet.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;


      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int i, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell, and the cell is then read back. When two
         // threads race, both use the first stored outcome and the loser's work is dropped.
         cells.compareAndSet(i, null, new CallSiteLinker(value, error));
         return cells.get(i);
      }

      Object get() {
         // A stored error is rethrown on every call, so a failed link fails the same way each time
         // instead of being retried.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are the lookup, name and type. The result must be a CallSite whose
            // target type equals arguments[2], or a ClassCastException or WrongMethodTypeException
            // is raised and wrapped. Errors pass through unchanged, while other throwables become
            // a BootstrapMethodError.
            Object result = bootstrap.invokeWithArguments(arguments);
            if(!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)result).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first. Its result goes
            // through an identity handle of the class in arguments[2], which casts it to that
            // type.
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A cause that is already a LinkageError is returned as is. Otherwise
         // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         // NoSuchMethodError or NoSuchFieldError for the matching exception kind; the checks run
         // in order, so the last match wins.
         if(error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if(error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if(error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the original cause when present, otherwise the reflective
            // exception itself.
            result.initCause(error.getCause() == null?error:error.getCause());
            return result;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         // The same erased-cast rethrow as sneakyThrow, letting throwables from invokeExact escape
         // the linkString methods without wrapping.
         throw (T) error;
      }
   }
}
