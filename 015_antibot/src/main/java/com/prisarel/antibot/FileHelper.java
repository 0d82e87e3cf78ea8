/*
 * Provides static file helpers for creating, deleting, copying, extracting resources, reading as
 * Base64, digesting, naming and ageing files, each opening and closing its own buffered NIO
 * stream. The static initializer computes the integer constants used as option counts, list
 * indices and 0/1 results, then allocates the two string tables and fills the encrypted one.
 * Helpers that need text call decodeError, decodeSeparator, decodeJoiner or decodeCharset, which
 * lazily link a MutableCallSite through the bootstrap c and cache it, or the linking error, per
 * cell in Cache. Method a decrypts a table entry by index with a DES key and caches the plaintext.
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
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileHelper {


   /**
    * These fields hold computed ints used as array lengths, list indices and 0/1 results; most are
    * assigned in the static initializer, so nothing may read them before it finishes.
    */
   private static int errorKeyA;
   private static int encryptedCount;
   private static long separatorSeedA;
   private static int copyInputOptionCount;
   private static int decryptedCount;
   private static int olderResult;
   private static int base64OptionCount;
   private static int firstFileIndex;
   private static int digestFailCloseIndex;
   private static String[] encryptedStrings;
   private static int digestCloseIndex;
   private static long errorSeed;
   private static int extractSkipCloseIndex;
   private static int separatorKey;
   private static int extractSkipResult;
   private static int copyInputCloseIndex;
   private static long joinerSeed;
   private static int newerResult;
   private static int existsResult;
   private static int firstIndex;
   private static int copyInputFailCloseIndex;
   private static long charsetSeed;
   private static int joinerKeyB;
   private static int overwriteFlag;
   private static int linkOptionCount;
   private static int copyOutputOptionCount;
   private static int joinerKeyA;
   private static long separatorSeedB;
   private static int writeCloseIndex;
   private static int digestOptionCount;
   private static int extractResult;
   private static int copyFailResult;
   private static int copyOutputCloseIndex;
   private static int base64FailCloseIndex;
   private static int formatArgCount;
   private static int firstCounter;
   private static String[] decryptedStrings;
   /**
    * Both shift halves of 0 are 0, so this is 0; it is ANDed with charsetMask before reaching
    * decodeCharset.
    */
   private static int charsetKey = 0 >>> 229 | 0 << -229;
   private static int copyOutputFailCloseIndex;
   private static int extractCloseIndex;
   private static int extractFailCloseIndex;
   private static int base64CloseIndex;
   private static int writeFailCloseIndex;
   private static int errorKeyB;
   private static int mkdirsFailResult;
   private static int copyResult;
   private static int extensionParts;
   private static int formatArgIndex;
   private static int singlePart;
   private static int writeOptionCount;
   /**
    * Integer.reverse(-1) is -1, so ANDing with this mask leaves charsetKey unchanged.
    */
   private static int charsetMask = Integer.reverse(-1);
   private static long keySeed;

   static {
      charsetSeed = Long.reverse(-3181336480663305251L);
      separatorKey = Integer.reverse(Integer.MIN_VALUE);
      separatorSeedA = Long.reverse(2006810290067506141L);
      separatorSeedB = Long.reverse(-4035225266123964416L);
      // Int shift distances use only their low five bits, so 2048 >>> 11 gives 1 and 2048 << 21
      // overflows to 0, making singlePart 1.
      singlePart = 2048 >>> 11 | 2048 << ~11 + 1;
      joinerKeyA = Integer.reverse(1073741824);
      joinerKeyB = -1 >>> 135 | -1 << ~135 + 1;
      joinerSeed = Long.reverse(-3181336480663305251L);
      firstIndex = Integer.reverse(0);
      // 135 & 31 is 7, so 128 >>> 7 gives 1 and 128 << 25 overflows to 0; extensionParts is 1, the
      // number of trailing parts baseName drops.
      extensionParts = (128 >>> 135 | 128 << -135) & ~0;
      firstCounter = Integer.reverse(0);
      // 234 & 31 is 10, so 1024 >>> 10 gives 1 and the left shift by 22 wraps to 0; formatArgCount
      // is 1.
      formatArgCount = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
      formatArgIndex = 0 >>> 198 | 0 << -198;
      firstFileIndex = (0 >>> 79 | 0 << ~79 + 1) & ~0;
      base64OptionCount = (0 >>> 155 | 0 << -155) & ~0;
      base64CloseIndex = (0 >>> 32 | 0 << -32) & ~0;
      base64FailCloseIndex = 0 >>> 62 | 0 << -62;
      digestOptionCount = 0 >>> 226 | 0 << ~226 + 1;
      digestCloseIndex = Integer.reverse(0);
      digestFailCloseIndex = (0 >>> 56 | 0 << ~56 + 1) & ~0;
      copyInputOptionCount = 0 >>> 232 | 0 << -232;
      copyOutputOptionCount = (0 >>> 107 | 0 << -107) & ~0;
      // A shift distance of 192 is 0 after masking, so both halves are 1 and copyResult is 1, the
      // success result of copyFile.
      copyResult = (1 >>> 192 | 1 << -192) & ~0;
      copyOutputCloseIndex = 0 >>> 248 | 0 << ~248 + 1;
      copyInputCloseIndex = (0 >>> 82 | 0 << -82) & ~0;
      copyOutputFailCloseIndex = 0 >>> 59 | 0 << -59;
      copyInputFailCloseIndex = (0 >>> 28 | 0 << -28) & ~0;
      copyFailResult = 0 >>> 196 | 0 << ~196 + 1;
      errorKeyA = (3 >>> 224 | 3 << -224) & ~0;
      errorKeyB = -1 >>> 124 | -1 << ~124 + 1;
      errorSeed = Long.reverse(-3181336480663305251L);
      extractSkipResult = 0 >>> 163 | 0 << ~163 + 1;
      extractSkipCloseIndex = Integer.reverse(0);
      extractResult = 128 >>> 135 | 128 << ~135 + 1;
      extractCloseIndex = 0 >>> 29 | 0 << ~29 + 1;
      extractFailCloseIndex = Integer.reverse(0);
      writeOptionCount = Integer.reverse(0);
      writeCloseIndex = 0 >>> 87 | 0 << -87;
      writeFailCloseIndex = 0 >>> 86 | 0 << -86;
      overwriteFlag = Integer.reverse(0);
      // 16777216 is 2^24; shifting right by 24 (152 & 31) gives 1 and left by 8 wraps to 0, so
      // existsResult is 1 and createFile reports true for an existing file.
      existsResult = (16777216 >>> 152 | 16777216 << -152) & ~0;
      mkdirsFailResult = Integer.reverse(0);
      linkOptionCount = Integer.reverse(0);
      // 64 >>> 6 gives 1 and 64 << 26 wraps to 0, so olderResult is 1 while newerResult is 0.
      olderResult = (64 >>> 134 | 64 << -134) & ~0;
      newerResult = Integer.reverse(0);
      // Reversing 2^29 gives 2^2, so both string tables get four slots.
      decryptedCount = Integer.reverse(536870912);
      // 4096 >>> 10 is 4 and 4096 << 22 overflows to 0, so encryptedCount is also 4.
      encryptedCount = (4096 >>> 138 | 4096 << ~138 + 1) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Must run last, because initStrings writes into encryptedStrings, which only exists after
      // the allocation above.
      initStrings();
   }

   /**
    * Opening with no options means create, truncate and write for Files.newOutputStream, so
    * existing content is replaced; the output is closed whether ResourceUtil.copyStream returns or
    * throws, while the input stream stays the caller's to close.
    */
   public static void copyToFile(InputStream stream, File file) throws IOException {
      BufferedOutputStream output = openOutputStream(file, new OpenOption[writeOptionCount]);
      try {
         ResourceUtil.copyStream(stream, output);
      } catch (Throwable e) {
         // With index 0 the singleton list returns output itself, so this is a plain null test
         // before closing; the original exception is then rethrown.
         if(Collections.singletonList(output).get(writeFailCloseIndex) != null) {
            output.close();
         }
         throw e;
      }
      if(Collections.singletonList(output).get(writeCloseIndex) != null) {
         output.close();
      }
   }

   // Bootstrap for the string call sites; looked up by the name "c".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The target of the new MutableCallSite is a static method of this class located by name and
      // descriptor, then adapted by asType to the requested type, which Cache.build checks
      // afterwards.
      try {
         return new MutableCallSite(lookup.findStatic(FileHelper.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringCipherH.decodeB("\u00ef\u0111\u0113\u00f3\u0117\u0136\u012e\u0144\u0130\u00ff\u013d\u0133\u0141\u013b\u0104\u0129\u014b\u014a\u0142\u0148\u0142\u0117",
               (byte) 36, 66), FileHelper.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // Any lookup failure is wrapped with the requested name and type appended to the message.
         throw new RuntimeException(StringDecoderL.decodeA("\u012a\u0137\u0136\u00f9\u0139\u0135\u0130\u0139\u0144\u0133\u0100\u0133\u0141\u0148\u013e\u0138\u0146\u014c\u0108\u04a0\u046f\u0484\u049e\u04a5\u049e\u0495\u0495\u047d\u0476\u049a\u04a8\u04a2\u04a1\u0122",
               (byte) 36, 65) + name
               + StringDecoderL.decodeA("\u0101", (byte) 36, 65)
               + type.toString(), e);
      }
   }

   /**
    * Deletes children depth first so a directory is empty before its own delete runs. Child
    * results are ignored, so the return value only says whether this file was removed; it is false
    * if any child survived. When listFiles returns null on an I/O error, only the directory's own
    * delete is tried.
    */
   public static boolean deleteRecursively(File file) {
      if(file.isDirectory()) {
         File[] files = file.listFiles();
         if(files != null) {
            File[] children = files;
            int length = children.length;
            for(int index = firstFileIndex; index < length; index++) {
               deleteRecursively(children[index]);
            }
         }
      }
      return file.delete();
   }

   /**
    * overwriteFlag is 0, so this passes overwrite false and an existing file counts as success.
    */
   public static boolean createFileIfAbsent(File file) throws IOException {
      return createFile(file, overwriteFlag != 0);
   }

   /**
    * Returns true for an existing file when overwrite is false, false when missing parent
    * directories cannot be made, and otherwise the result of createNewFile, which is false if the
    * file appeared in between.
    */
   public static boolean createFile(File file, boolean overwrite) throws IOException {
      if(!overwrite && file.exists()) {
         return existsResult != 0;
      }
      File parentFile = file.getParentFile();
      // The exists check comes first because mkdirs returns false for a directory that already
      // exists, which would otherwise read as a failure.
      if(parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
         return mkdirsFailResult != 0;
      }
      return file.createNewFile();
   }

   /**
    * The caller owns the returned stream and must close it; with no options the file opens for
    * reading.
    */
   @CheckReturnValue
   public static BufferedInputStream openInputStream(File file, OpenOption... options) throws IOException {
      return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
   }

   /**
    * Reads the whole file through ResourceUtil.readAll and encodes it with the standard Base64
    * encoder; base64OptionCount is 0, so the file opens with default read options.
    */
   public static String readFileAsBase64(File file) throws IOException {
      InputStream stream = openInputStream(file, new OpenOption[base64OptionCount]);
      String encoded;
      try {
         byte[] bytes = ResourceUtil.readAll(stream);
         encoded = new String(Base64.getEncoder().encode(bytes));
      } catch (Throwable e) {
         if(Collections.singletonList(stream).get(base64FailCloseIndex) != null) {
            stream.close();
         }
         throw e;
      }
      if(Collections.singletonList(stream).get(base64CloseIndex) != null) {
         stream.close();
      }
      return encoded;
   }

   /**
    * Throws IOException when ResourceUtil.getResource finds nothing, returns false without copying
    * when createFileIfAbsent fails, and otherwise copies and returns true. Because
    * createFileIfAbsent also succeeds for an existing file, that file is overwritten.
    */
   public static boolean extractResource(String name, File file) throws IOException {
      InputStream stream = ResourceUtil.getResource(name);
      int skipResult;
      // The labelled block lets the skip path leave the try without copying and still close the
      // stream after it.
      created: {
         int result;
         try {
            if(stream == null) {
               // The key passed is 3 & -1, which is 3; the decoded text is prefixed to the
               // resource name.
               throw new IOException(decodeError(errorKeyA & errorKeyB, errorSeed) + name);
            }
            if(!createFileIfAbsent(file)) {
               skipResult = extractSkipResult;
               break created;
            }
            copyToFile(stream, file);
            result = extractResult;
         } catch (Throwable e) {
            // stream is null when the resource was missing, so the null test skips closing it
            // before the IOException propagates.
            if(Collections.singletonList(stream).get(extractFailCloseIndex) != null) {
               stream.close();
            }
            throw e;
         }
         if(Collections.singletonList(stream).get(extractCloseIndex) != null) {
            stream.close();
         }
         // extractResult is 1, so a completed copy returns true; the skip path's extractSkipResult
         // of 0 returns false.
         return (result & 1) != 0;
      }
      if(Collections.singletonList(stream).get(extractSkipCloseIndex) != null) {
         stream.close();
      }
      return (skipResult & 1) != 0;
   }

   /**
    * Splits the name on the pattern from decodeSeparator, which String.split treats as a regular
    * expression, and rejoins every part but the last with decodeJoiner's text. A name that yields
    * one part comes back unchanged. For parts [a, b, c], copyOfRange from 0 to 2 keeps a and b.
    */
   public static String baseName(File file) {
      String name = file.getName();
      String[] parts = name.split(decodeSeparator(separatorKey, separatorSeedA ^ separatorSeedB));
      if(parts.length == singlePart) {
         return name;
      }
      return String.join(decodeJoiner(joinerKeyA & joinerKeyB, joinerSeed), Arrays.copyOfRange(parts, firstIndex, parts.length - extensionParts));
   }

   /**
    * The caller owns and must close the stream; with no options an existing file is truncated.
    */
   @CheckReturnValue
   public static BufferedOutputStream openOutputStream(File file, OpenOption... options) throws IOException {
      return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
   }

   /**
    * The stream and the supplied MessageDigest are passed to ResourceUtil.hexDigest; the stream is
    * closed on both exit paths, and the digest's state is left as hexDigest leaves it.
    */
   public static String computeDigest(File file, MessageDigest digest) throws IOException {
      BufferedInputStream stream = openInputStream(file, new OpenOption[digestOptionCount]);
      String hash;
      try {
         hash = ResourceUtil.hexDigest(stream, digest);
      } catch (Throwable e) {
         if(Collections.singletonList(stream).get(digestFailCloseIndex) != null) {
            stream.close();
         }
         throw e;
      }
      if(Collections.singletonList(stream).get(digestCloseIndex) != null) {
         stream.close();
      }
      return hash;
   }

   /**
    * Takes the path of the class's code source URL and URL-decodes it, so escapes such as %20
    * become characters before the File is built. The charset name comes from decodeCharset, and
    * UnsupportedEncodingException is rethrown unchecked.
    */
   public static File getClassLocation(Class<?> type) {
      try {
         String path = URLDecoder.decode(type.getProtectionDomain().getCodeSource().getLocation().getPath(),
               decodeCharset(charsetKey & charsetMask, charsetSeed));
         return new File(path);
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * bufferSize must be positive; BufferedOutputStream throws IllegalArgumentException otherwise.
    */
   @CheckReturnValue
   public static BufferedOutputStream openBufferedOutputStream(File file, int bufferSize, OpenOption... options) throws IOException {
      return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
   }

   /**
    * Tries counters 0, 1, 2 and so on as the only format argument, resolves each result against
    * the given file's parent and returns the first candidate that does not exist. With format
    * "copy-%d.txt" and copy-0.txt present, it returns copy-1.txt. The format must use the counter,
    * or an existing first candidate repeats forever.
    */
   public static File nextAvailableFile(File file, String format) {
      int counter = firstCounter;
      File parentFile = file.getParentFile();
      File candidate;
      do {
         // formatArgCount is 1 and formatArgIndex 0, so each call passes a one-element array
         // holding the counter.
         Object[] args = new Object[formatArgCount];
         args[formatArgIndex] = counter++;
         candidate = new File(parentFile, String.format(format, args));
      } while(candidate.exists());
      return candidate;
   }

   // Decrypts and caches the string at the given index; linked by the name "a" from the bootstrap.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key is the seed XORed with two constants and laid out big-endian in eight bytes:
      // byte 0 is the top byte and byte i is (key << 8i) >>> 56. For key 0x0102030405060708 the
      // bytes are 01 through 08.
      long key = seed ^ 0x13L ^ 0xbfe25fa5a8b868f1L;
      // Each index is decrypted once and later calls return the cached string; without locking,
      // concurrent first calls may both decrypt and store the same index.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), 69, (byte) (9 + 74),
                  (byte) (32 + 15), (byte) (53 + 14), (byte) (40 + 26), (byte) (18 + 49), (byte) (14 + 33),
                  (byte) (41 + 39), (byte) (60 + 15), (byte) (19 + 48), (byte) (74 + 9), (byte) (24 + 29),
                  (byte) (24 + 56), (byte) (90 + 7), (byte) (42 + 58), 100, (byte) (57 + 48), (byte) (24 + 86),
                  (byte) (77 + 26)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (72 + 11)},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringTableG.decodeB("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u04be\u048d\u04a2\u04bc\u04c3\u04bc\u04b3\u04b3\u049b\u0494\u04b8\u04c6\u04c0\u04bf",
                  (byte) 51, 66));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; every entry uses the same fixed IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text; its decoded bytes are decrypted and the plaintext is
         // read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   /**
    * Runs from the static initializer after both arrays exist and fills encryptedStrings through
    * helper decoders; a reads these entries, so an index must be filled before a is called for it.
    */
   private static void initStrings() {
      try {
         keySeed = -4917569183501673512L;
         long key = keySeed ^ 0xbfe25fa5a8b868f1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), (byte) (52 + 17),
               (byte) (43 + 40), (byte) (10 + 37), (byte) (41 + 26), (byte) (5 + 61), (byte) (31 + 36),
               (byte) (9 + 38), (byte) (71 + 9), (byte) (11 + 64), (byte) (48 + 19), 83, (byte) (46 + 7),
               (byte) (55 + 25), (byte) (31 + 66), (byte) (52 + 48), (byte) (51 + 49), (byte) (84 + 21), 110,
               (byte) (14 + 89)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (4 + 64),
               (byte) (20 + 49), 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop runs step 0, which fills entries 0 to 3 of the four-slot array.
         int count = 1;
         for(int step = 0; step < count; step++) {
            switch(step) {
            case 0:
               encryptedStrings[0] = StringDecoder1.decodeE("\u050e\u054f\u054d\u0555\u0517\u0536\u0556\u052e\u0519\u054a\u0554\u0527",
                     (byte) 35, 69);
               encryptedStrings[1] = ErrorMessages.decodeC("\u0473\u0457\u0471\u0465\u0456\u0459\u0459\u048a\u0497\u045b\u0469\u0466",
                     (byte) 35, 67);
               encryptedStrings[2] = StringDecoderA2.decodeB("\u0130\u0128\u00fc\u0120\u0123\u0136\u0101\u0146\u0139\u0100\u0128\u010d",
                     (byte) 35, 66);
               encryptedStrings[3] = CipherErrorFactory.decodeA("\u013a\u0135\u0137\u00ff\u011e\u0144\u0130\u012f\u0131\u0113\u0121\u0122\u0145\u0120\u012b\u0125\u010e\u014c\u011a\u011c\u0131\u013d\u0122\u012c\u0140\u010d\u0153\u0110\u010c\u0159\u0114\u014b\u0133\u0155\u0153\u0140\u0114\u0142\u011c\u0160\u0141\u0130\u0126\u0134\u0132\u013f\u014b\u015f\u014e\u015e\u0147\u0123\u015f\u0145\u0172\u015d\u012c\u0166\u0148\u016e\u0169\u016e\u012e\u0138",
                     (byte) 35, 65);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderEight.decodeE("\u0527\u0527\u053a\u0536\u055c\u0537\u0519\u0518\u0538\u053c\u0533\u0564\u055c\u053d\u051c\u0551\u053b\u055c\u0553\u056a\u0544\u0535\u0532\u0533",
                     (byte) 35, 69);
               encryptedStrings[1] = StringCipherH.decodeF("\u0515\u0531\u052e\u0559\u054a\u0533\u0528\u052e\u051f\u0530\u0519\u0527",
                     (byte) 35, 70);
               encryptedStrings[2] = KeyStrings.decodeD("\u0452\u0455\u046b\u0485\u047b\u0469\u0485\u046a\u0495\u0470\u0458\u0466",
                     (byte) 35, 68);
               encryptedStrings[3] = StringDecoder1.decodeA("\u013a\u0135\u0137\u00ff\u011e\u0144\u0130\u012f\u0131\u0113\u0121\u0122\u0145\u0120\u012b\u0125\u010e\u014c\u011a\u011c\u0131\u013d\u0122\u012c\u0140\u010d\u0153\u0110\u010c\u0159\u0114\u014b\u0133\u0155\u0153\u0140\u0114\u0142\u011c\u0160\u0141\u0130\u0126\u0134\u0132\u013f\u014b\u015f\u014e\u015e\u0147\u0123\u015f\u0146\u0149\u012e\u0145\u014f\u012e\u0155\u014f\u0175\u0147\u014e",
                     (byte) 35, 65);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderA.decodeD("\u0473\u046d\u0478\u0450\u0475\u049d\u0491\u049c\u0488\u0479\u045b\u0473\u0481\u0479\u0486\u0473\u0496\u0479\u047c\u0476\u0482\u049a\u0471\u0472",
                     (byte) 35, 68);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderD.decodeE("\u052a\u0525\u0538\u0526\u054e\u0534\u054e\u053c\u053c\u054c\u0557\u0550\u0539\u0542\u0537\u0523\u0564\u0557\u0565\u0555\u055c\u0556\u055a\u0557\u0558\u0566\u0561\u0564\u052a\u0563\u056e\u0556",
                     (byte) 35, 69);
               break;
            default:
               break;
            }
         }
      } catch (Throwable undeclared) {
         // rethrow passes the original throwable on unwrapped, checked or not; from the static
         // initializer a non-Error surfaces as ExceptionInInitializerError.
         throw rethrow(undeclared);
      }
   }

   /**
    * Returns false without copying only when createFileIfAbsent fails, and an existing target is
    * truncated and overwritten. The output closes before the input, and the input is still closed
    * when opening the output throws.
    */
   public static boolean copyFile(File source, File target) throws IOException {
      if(createFileIfAbsent(target)) {
         InputStream input = openInputStream(source, new OpenOption[copyInputOptionCount]);
         int result;
         try {
            OutputStream output = openOutputStream(target, new OpenOption[copyOutputOptionCount]);
            try {
               ResourceUtil.copyStream(input, output);
               result = copyResult;
            } catch (Throwable e) {
               if(Collections.singletonList(output).get(copyOutputFailCloseIndex) != null) {
                  output.close();
               }
               throw e;
            }
            if(Collections.singletonList(output).get(copyOutputCloseIndex) != null) {
               output.close();
            }
         } catch (Throwable e) {
            if(Collections.singletonList(input).get(copyInputFailCloseIndex) != null) {
               input.close();
            }
            throw e;
         }
         if(Collections.singletonList(input).get(copyInputCloseIndex) != null) {
            input.close();
         }
         // copyResult is 1, so a finished copy returns true; copyFailResult of 0 gives false on
         // the other path.
         return (result & 1) != 0;
      }
      return copyFailResult != 0;
   }

   /**
    * bufferSize must be positive; BufferedInputStream throws IllegalArgumentException otherwise.
    */
   @CheckReturnValue
   public static BufferedInputStream openBufferedInputStream(File file, int bufferSize, OpenOption... options) throws IOException {
      return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
   }

   /**
    * Compares milliseconds since the file's creation time with age, following symbolic links since
    * no LinkOption is given. A file created 10,000 ms ago with age 5,000 returns true, and an
    * exactly equal age also counts as older.
    */
   public static boolean isOlderThan(File file, long age) throws IOException {
      long createdMillis = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[linkOptionCount])
            .creationTime().toMillis();
      return System.currentTimeMillis() - createdMillis >= age ? (olderResult & 1) != 0 : (newerResult & 1) != 0;
   }

   /**
    * The cast to the type variable is erased, so the throwable leaves unchanged while the compiler
    * treats the call as unchecked; the RuntimeException return type lets callers write throw
    * rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * On first use, links cell 0 by running the bootstrap with this class's lookup, a name and the
    * (int, long) to String type. A LinkageError during linking is cached, so every later call
    * rethrows that error rather than retrying.
    */
   private static String decodeError(int key, long seed) {
      Cache linked = Cache.cells.get(0);
      if(linked == null) {
         try {
            linked = Cache.keep(0, Cache.build(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
         } catch (LinkageError error) {
            linked = Cache.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call shape to match the target type exactly, so the String cast
         // and the int and long arguments must stay as they are.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         // Cache.pass rethrows whatever the target threw, checked or not, without wrapping.
         throw Cache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to c shared by all four decode methods; reflective failures become
    * the matching LinkageError through Cache.failure and are cached like any other linking
    * failure.
    */
   private static MethodHandle bootstrapHandle() {
      Cache linked = Cache.cells.get(1);
      if(linked == null) {
         try {
            linked = Cache.keep(1,
                  MethodHandles.lookup()
                  .findStatic(FileHelper.class, "c", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Cache.keep(1, null, Cache.failure(error));
         } catch (LinkageError error) {
            linked = Cache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every call site is built and checked against this type, which matches the (key, seed)
    * parameters of the decode methods.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same lazy linking and error caching as decodeError, but in cell 2.
    */
   private static String decodeSeparator(int key, long seed) {
      Cache linked = Cache.cells.get(2);
      if(linked == null) {
         try {
            linked = Cache.keep(2, Cache.build(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
         } catch (LinkageError error) {
            linked = Cache.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw Cache.pass(thrown);
      }
   }

   /**
    * Same scheme in cell 3, with a different name passed to the bootstrap.
    */
   private static String decodeJoiner(int key, long seed) {
      Cache linked = Cache.cells.get(3);
      if(linked == null) {
         try {
            linked = Cache.keep(3, Cache.build(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
         } catch (LinkageError error) {
            linked = Cache.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw Cache.pass(thrown);
      }
   }

   /**
    * Same scheme as decodeError, kept in cell 4.
    */
   private static String decodeCharset(int key, long seed) {
      Cache linked = Cache.cells.get(4);
      if(linked == null) {
         try {
            linked = Cache.keep(4, Cache.build(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
         } catch (LinkageError error) {
            linked = Cache.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw Cache.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from trying to link it, one per fixed cell:
    * 0, 2, 3 and 4 for call sites and 1 for the bootstrap handle.
    */
   private static final class Cache {

      static final AtomicReferenceArray<Cache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;


      Cache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps whichever result was stored first, so racing threads all use the same
       * value or error and a later one's object is dropped.
       */
      static Cache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Cache(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on each call, so a failed link fails the same way every
       * time.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes the bootstrap with lookup, name and type, requires a CallSite whose target type
       * equals the requested type in arguments[2], passes Errors through and wraps anything else
       * in BootstrapMethodError.
       */
      static Object build(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            if(bootstrap.type().parameterCount() < 2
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
       * Uses the cause directly when it is already a LinkageError; otherwise it maps access,
       * missing-method and missing-field exceptions to their Error counterparts, falls back to
       * IncompatibleClassChangeError, and records the cause or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used by the decode methods to let the target's
       * exceptions escape unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
