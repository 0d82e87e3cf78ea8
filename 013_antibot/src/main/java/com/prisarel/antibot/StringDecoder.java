/*
 * Rewrites placeholder tokens in a message into one of four forms of the running server's package
 * name, and gets every literal it uses from call sites that turn Base64 text into plain strings.
 * The static initializer first runs initConstants, which sets the numeric slot and key fields,
 * sizes the two string arrays and loads the encoded strings; only then does it compile the pattern
 * and derive the package-name variants, so that order must hold. Each indyStringN method lazily
 * links its own cell in LinkageCell.cells through a shared bootstrap handle and invokes the linked
 * target with an (int, long) pair. The method a decrypts encodedStrings[index] with an 8-byte DES
 * key built from its long argument and caches the plain text in decodedCache.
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
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;

/**
 * Non-instantiable static holder; its fields are set once during class initialization, except
 * decodedCache and LinkageCell.cells, which fill lazily on first use of each index or cell.
 */
public final class StringDecoder {
   /**
    * Package of the running server's implementation class, read once at class load; the three
    * fields below are derived from it by string replacement in the static block, and
    * decodePlaceholders picks one of the four per match.
    */
   private static final String serverPackage;
   private static final String serverPackageSlashed;
   private static final String bukkitPackageDotless;
   private static final String serverPackageFlat;
   /**
    * Compiled once from a decrypted string; decodePlaceholders reads capture group groupIndex of
    * each match as the placeholder name.
    */
   private static final Pattern placeholderPattern;
   /**
    * Plain-text results of a, indexed like encodedStrings; a null entry means that index has not
    * been decrypted yet. Any index passed to a must be below both stringCacheSize and
    * encodedCount.
    */
   private static String[] decodedCache;
   /**
    * Base64 cipher texts written by initEncodedStrings and read by a.
    */
   private static String[] encodedStrings;
   /**
    * An expression x >>> n | x << ~n + 1 rotates x right by n mod 32 bits, since ~n + 1 equals -n
    * and int shift counts use only their low five bits; the x << -n forms below are the same
    * rotation.
    */
   private static int groupIndex = 512 >>> 169 | 512 << ~169 + 1;
   /**
    * Integer.reverse leaves 0 and -1 unchanged, so these hold 0 and -1, and ANDing any slot with
    * allOnesMask keeps it intact.
    */
   private static int zeroMask = Integer.reverse(0);
   private static int allOnesMask = Integer.reverse(-1);
   private static long desKeySeed;
   /**
    * Long keys below mostly come in pairs, a key and a mix that are XORed at the call site to form
    * the long argument passed to an indyString method.
    */
   private static long keyLongA;
   /**
    * Slot used when the placeholder text matches none of the four known names; the second switch
    * throws IllegalArgumentException for any slot outside 0 to 3.
    */
   private static int defaultSlot;
   private static int slashedNameSlot;
   private static long slashedNameKey;
   private static long slashedNameKeyMix;
   private static int slashedIndex;
   private static int slotOne;
   private static long seedLongW;
   private static long desKeyMix;
   private static int slotMin;
   private static int packageNameSlot;
   private static long packageNameKey;
   private static long packageNameKeyMix;
   private static int packageIndex;
   private static int seedIntSlot1;
   private static int flatNameMask;
   private static long flatNameKey;
   private static int flatIndex;
   private static int errorSlot;
   private static int errorMask;
   private static long errorKey;
   /**
    * Character compared against the one right after a match to decide whether a suffix is appended
    * to the replacement.
    */
   private static int delimiterChar;
   private static int appendSuffix;
   private static long seedLongU;
   private static long seedLongV;
   private static int stringCacheSize;
   private static int encodedCount;
   private static int patternSlot;
   private static long patternKey;
   private static long patternKeyMix;
   private static int seedIntSlot0;
   private static long seedLongSlot0;
   private static long seedLongSlot1;
   private static int slashedToSlot;
   private static long slashedToKey;
   private static long slashedToKeyMix;
   private static int dotlessFromSlot;
   private static int dotlessFromMask;
   private static long dotlessFromKey;
   private static int dotlessToSlot;
   private static int dotlessToMask;
   private static long dotlessToKey;
   private static int flatFromSlot;
   private static long flatFromKey;
   private static long flatFromKeyMix;
   private static int flatToSlot;
   private static long flatToKey;
   private static int flatSecondFromSlot;
   private static long flatSecondFromKey;
   private static int flatSecondToSlot;
   private static long flatSecondToKey;
   private static long flatSecondToKeyMix;

   static {
      // Must run first: the indyString calls below read the slot and key fields it sets, and the
      // arrays it creates back the decrypted strings.
      initConstants();
      placeholderPattern = Pattern.compile(indyString0(patternSlot, patternKey ^ patternKeyMix));
      // Bukkit.getServer() has to return a server here, so the class can only initialize once a
      // server instance exists; a failure leaves the class unusable.
      serverPackage = Bukkit.getServer().getClass().getPackage().getName();
      serverPackageSlashed = serverPackage.replace(indyString1(seedIntSlot0, seedLongSlot0 ^ seedLongSlot1), indyString2(slashedToSlot, slashedToKey ^ slashedToKeyMix));
      bukkitPackageDotless = serverPackage.replace(indyString3(dotlessFromSlot & dotlessFromMask, dotlessFromKey), indyString4(dotlessToSlot & dotlessToMask, dotlessToKey));
      // The two replacements are chained, so the second one runs on the output of the first;
      // swapping them can change the result.
      serverPackageFlat = serverPackage.replace(indyString7(flatFromSlot, flatFromKey ^ flatFromKeyMix), indyString8(flatToSlot, flatToKey)).replace(indyString5(flatSecondFromSlot, flatSecondFromKey), indyString6(flatSecondToSlot, flatSecondToKey ^ flatSecondToKeyMix));
   }

   private StringDecoder() {
   }

   // Replaces each placeholder match with the matching form of the server's package name.
   public static String decodePlaceholders(String message) {
      // StringBuffer is the buffer type Matcher.appendReplacement and appendTail accept on every
      // Java version.
      StringBuffer result = new StringBuffer();
      Matcher matcher = placeholderPattern.matcher(message);

      while(matcher.find()) {
         // The name comes from the configured group, so the pattern must capture that group on
         // every match for the hashCode call below to work.
         String placeholder = matcher.group(groupIndex);
         indyString9(zeroMask & allOnesMask, keyLongA);
         // Starts at the fallback slot and is replaced only when one of the four cases matches
         // exactly.
         int slot = defaultSlot;

         // Switching on hashCode first only narrows the candidates; each case still checks equals,
         // because different strings can share a hash.
         switch (placeholder.hashCode()) {
            case 3519:
               if (placeholder.equals(indyString10(slotOne, seedLongW ^ desKeyMix))) {
                  // slotMin is Integer.reverse(Integer.MIN_VALUE), which is 1, so this name leads
                  // to bukkitPackageDotless.
                  slot = slotMin;
               }
               break;
            case 109204:
               if (placeholder.equals(indyString11(slashedNameSlot, slashedNameKey ^ slashedNameKeyMix))) {
                  // slashedIndex is Integer.reverse(0), which is 0, so this name leads to
                  // serverPackageSlashed.
                  slot = slashedIndex;
               }
               break;
            case 109808:
               if (placeholder.equals(indyString12(packageNameSlot, packageNameKey ^ packageNameKeyMix))) {
                  slot = packageIndex;
               }
               break;
            case 351608024:
               if (placeholder.equals(indyString13(seedIntSlot1 & flatNameMask, flatNameKey))) {
                  slot = flatIndex;
               }
               break;
            default:
               break;
         }

         String value;
         switch (slot) {
            case 0:
               value = serverPackageSlashed;
               break;
            case 1:
               value = bukkitPackageDotless;
               break;
            case 2:
               value = serverPackage;
               break;
            case 3:
               value = serverPackageFlat;
               break;
            default:
               // The message is a decrypted prefix followed by the raw placeholder text, so the
               // caller sees which token was unknown.
               throw new IllegalArgumentException(indyString14(errorSlot & errorMask, errorKey) + placeholder);
         }

         // The suffix is added only when the value is non-empty and a character follows the match
         // that is not delimiterChar; for a match ending at the last character of the message,
         // matcher.end() equals message.length() and nothing is appended.
         if (!value.isEmpty() && matcher.end() < message.length() && message.charAt(matcher.end()) != delimiterChar) {
            value = value + indyString15(appendSuffix, seedLongU ^ seedLongV);
         }

         // quoteReplacement makes any $ or backslash in the value literal instead of a group
         // reference or escape.
         matcher.appendReplacement(result, Matcher.quoteReplacement(value));
      }

      // Copies the text after the last match; with no matches at all the result equals the input.
      matcher.appendTail(result);
      return result.toString();
   }

   // Bootstrap for the string call sites: links them to a(int, long).
   private static Object bootstrapStatic(MethodHandles.Lookup lookup, String methodName, MethodType expectedType) {
      try {
         return new MutableCallSite(lookup.findStatic(StringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogB.slice("", (byte) 19, 70), StringDecoder.class.getClassLoader())).asType(expectedType));
      } catch (Exception e) {
         throw new RuntimeException(MessageCatalogQ.part("", (byte) 19, 69) + methodName + BootstrapMessages.part("", (byte) 19, 69) + expectedType.toString(), e);
      }
   }

   // Looked up by name from the bootstrap; decrypts and caches the string at the given index.
   private static String a(int index, long objectId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key comes from objectId XORed with two constants; the cache below is keyed by
      // index alone, so once an index is filled, later calls return it whatever objectId they
      // pass.
      long tracer = objectId ^ 0x31L ^ 0xf6fa5d7c7c26fe4cL;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Cipher and key factory are created on every cache miss; a failure here becomes a
            // RuntimeException without the original cause attached.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageCatalogV.slice("", (byte) 50, 70));
         }

         byte[] keyBytes = new byte[8];
         // Together with the loop, this takes the eight bytes of tracer from most to least
         // significant: for tracer 0x0102030405060708, keyBytes becomes 1, 2, 3, 4, 5, 6, 7, 8,
         // since shifting left by i * 8 and then right by 56 isolates byte i.
         keyBytes[0] = (byte)((int)(tracer >>> 56));

         for(int i = 1; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(tracer << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey key = keyFactory.generateSecret(keySpec);
         // An all-zero 8-byte IV is used for every entry, so the same index, key and cipher text
         // always yield the same plain text.
         AlgorithmParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, key, iv);
         byte[] bytes = Base64.getDecoder().decode(encodedStrings[index]);
         // Bad padding or block length in the decoded bytes propagates as the checked exceptions
         // this method declares.
         bytes = cipher.doFinal(bytes);
         decodedCache[index] = new String(bytes, StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   /**
    * Casting to the type parameter is erased at run time, so any Throwable, checked or not, is
    * rethrown unchanged without a throws clause; the RuntimeException return type only lets
    * callers write throw sneakyThrow(e).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each value is fixed by Integer.reverse, Long.reverse or a rotation of a constant; the arrays
    * are created after those sizes are known, and initEncodedStrings runs last because it writes
    * into encodedStrings.
    */
   private static void initConstants() {
      keyLongA = Long.reverse(63309417357764628L);
      defaultSlot = (-1 >>> 241 | -1 << ~241 + 1) & ~0;
      slashedNameSlot = 8388608 >>> 247 | 8388608 << ~247 + 1;
      slashedNameKey = Long.reverse(-8295371491041875948L);
      slashedNameKeyMix = Long.reverse(-8358680908399640576L);
      slashedIndex = Integer.reverse(0);
      slotOne = Integer.reverse(1073741824);
      seedLongW = Long.reverse(-8295371491041875948L);
      desKeyMix = Long.reverse(-8358680908399640576L);
      slotMin = Integer.reverse(Integer.MIN_VALUE);
      packageNameSlot = 1610612736 >>> 189 | 1610612736 << ~189 + 1;
      packageNameKey = Long.reverse(-8295371491041875948L);
      packageNameKeyMix = Long.reverse(-8358680908399640576L);
      packageIndex = (524288 >>> 178 | 524288 << -178) & ~0;
      seedIntSlot1 = Integer.reverse(536870912);
      flatNameMask = -1 >>> 175 | -1 << -175;
      flatNameKey = Long.reverse(63309417357764628L);
      flatIndex = 402653184 >>> 91 | 402653184 << -91;
      errorSlot = (640 >>> 231 | 640 << ~231 + 1) & ~0;
      errorMask = Integer.reverse(-1);
      errorKey = Long.reverse(63309417357764628L);
      delimiterChar = (6029312 >>> 145 | 6029312 << ~145 + 1) & ~0;
      appendSuffix = 12288 >>> 107 | 12288 << -107;
      seedLongU = Long.reverse(-8295371491041875948L);
      seedLongV = Long.reverse(-8358680908399640576L);
      stringCacheSize = 268435456 >>> 248 | 268435456 << ~248 + 1;
      encodedCount = 512 >>> 69 | 512 << -69;
      patternSlot = Integer.reverse(-536870912);
      patternKey = Long.reverse(-8295371491041875948L);
      patternKeyMix = Long.reverse(-8358680908399640576L);
      seedIntSlot0 = Integer.reverse(268435456);
      seedLongSlot0 = Long.reverse(-8295371491041875948L);
      seedLongSlot1 = Long.reverse(-8358680908399640576L);
      slashedToSlot = Integer.reverse(-1879048192);
      slashedToKey = Long.reverse(-8295371491041875948L);
      slashedToKeyMix = Long.reverse(-8358680908399640576L);
      dotlessFromSlot = (2621440 >>> 82 | 2621440 << ~82 + 1) & ~0;
      dotlessFromMask = (-1 >>> 229 | -1 << -229) & ~0;
      dotlessFromKey = Long.reverse(63309417357764628L);
      dotlessToSlot = Integer.reverse(-805306368);
      dotlessToMask = Integer.reverse(-1);
      dotlessToKey = Long.reverse(63309417357764628L);
      flatFromSlot = (1536 >>> 167 | 1536 << ~167 + 1) & ~0;
      flatFromKey = Long.reverse(-8295371491041875948L);
      flatFromKeyMix = Long.reverse(-8358680908399640576L);
      flatToSlot = Integer.reverse(-1342177280);
      flatToKey = Long.reverse(63309417357764628L);
      flatSecondFromSlot = (458752 >>> 79 | 458752 << ~79 + 1) & ~0;
      flatSecondFromKey = Long.reverse(63309417357764628L);
      flatSecondToSlot = (62914560 >>> 214 | 62914560 << ~214 + 1) & ~0;
      flatSecondToKey = Long.reverse(-8295371491041875948L);
      flatSecondToKeyMix = Long.reverse(-8358680908399640576L);
      // Both arrays start full of nulls; a treats a null entry in decodedCache as not yet
      // decrypted.
      decodedCache = new String[stringCacheSize];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
   }

   /**
    * Derives an 8-byte DES key from desKeySeed the same way a does, though with one XOR constant
    * instead of two, then fills encodedStrings from static accessors of catalog classes.
    */
   private static void initEncodedStrings() {
      try {
         desKeySeed = 2889007647822382897L;
         long tracer = desKeySeed ^ 0xf6fa5d7c7c26fe4cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(tracer >>> 56));

         for(int i = 1; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(tracer << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey key = keyFactory.generateSecret(keySpec);
         AlgorithmParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, the same setup a uses.
         cipher.init(2, key, iv);
         int i = 0;

         for(int count = 1; i < count; ++i) {
            switch (i) {
               case 0:
                  // Entries are written by fixed index, so a later write to the same index
                  // replaces the earlier one.
                  encodedStrings[0] = MessageCatalogN.part("", (byte) 7, 69);
                  encodedStrings[1] = MessageCatalogN.piece("", (byte) 7, 68);
                  encodedStrings[2] = MessageCatalogO.fragment("", (byte) 7, 65);
                  encodedStrings[3] = MessageCatalogV.fragment("", (byte) 7, 65);
                  encodedStrings[4] = MessageCatalogE.segment("", (byte) 7, 67);
                  encodedStrings[5] = MessageCatalogC.fragment("", (byte) 7, 65);
                  encodedStrings[6] = MessageCatalogR.piece("", (byte) 7, 68);
                  encodedStrings[7] = MessageCatalogO.piece("", (byte) 7, 68);
                  encodedStrings[8] = MessageCatalogS.segment("", (byte) 7, 67);
                  encodedStrings[9] = StringDecoderG.segment("", (byte) 7, 67);
                  encodedStrings[10] = MessageCatalogB.slice("", (byte) 7, 70);
                  encodedStrings[11] = MessageCatalogN.fragment("", (byte) 7, 65);
                  encodedStrings[12] = MessageCatalogN.part("", (byte) 7, 69);
                  encodedStrings[13] = MessageCatalogA.fragment("", (byte) 7, 65);
                  encodedStrings[14] = MessageCatalogN.segment("", (byte) 7, 67);
                  encodedStrings[15] = MessageCatalogB.piece("", (byte) 7, 68);
                  break;
               case 1:
                  encodedStrings[0] = MessageCatalogG.segment("", (byte) 7, 67);
                  encodedStrings[1] = MessageCatalogV.fragment("", (byte) 7, 65);
                  encodedStrings[2] = StringDecoderE.part("", (byte) 7, 69);
                  encodedStrings[3] = StringDecoderTwo.slice("", (byte) 7, 70);
                  encodedStrings[4] = MessageCatalogM.piece("", (byte) 7, 68);
                  encodedStrings[5] = ExceptionMessages.segment("", (byte) 7, 67);
                  encodedStrings[6] = MessageCatalogJ.chunk("", (byte) 7, 66);
                  encodedStrings[7] = MessageCatalogN.chunk("", (byte) 7, 66);
                  encodedStrings[8] = MessageCatalogC.segment("", (byte) 7, 67);
                  encodedStrings[9] = MessageCatalogA.slice("", (byte) 7, 70);
                  encodedStrings[10] = MessageCatalogT.segment("", (byte) 7, 67);
                  encodedStrings[11] = MessageCatalogM.chunk("", (byte) 7, 66);
                  encodedStrings[12] = MessageCatalogM.piece("", (byte) 7, 68);
                  encodedStrings[13] = DescriptorStringDecoder.fragment("", (byte) 7, 65);
                  encodedStrings[14] = StringDecoderTwo.chunk("", (byte) 7, 66);
                  encodedStrings[15] = MessageCatalogQ.segment("", (byte) 7, 67);
                  break;
               case 2:
                  encodedStrings[0] = MessageCatalogQ.piece("", (byte) 7, 68);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderG.part("", (byte) 7, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure is rethrown as is; thrown from the static initializer, a non-Error surfaces
         // as ExceptionInInitializerError and the class stays unusable.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Links cell 0 on first use: it asks bootstrapHandle for the bootstrap, has initSlot build a
    * call site of type siteType, and stores the result or the LinkageError with ensureSlot so that
    * later calls reuse it. invokeExact needs the target type to be exactly (int, long) to String,
    * which initSlot checks; anything the target throws is passed on unchanged by LinkageCell.pass.
    */
   private static String indyString0(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(0, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 1 holds a MethodHandle rather than a CallSite, found with findStatic on this class under
    * an empty name and bootstrapType. A ReflectiveOperationException is turned into a LinkageError
    * and stored, so every later link attempt rethrows that same error.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(1, MethodHandles.lookup().findStatic(StringDecoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.ensureSlot(1, null, LinkageCell.toLinkageError(error));
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Shape of a bootstrap method: lookup, name and expected type in, Object out, the same shape
    * bootstrapStatic has.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Type every linked call site target must have; initSlot compares against it, and each
    * invokeExact relies on it.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as indyString0 on cell 2; its result is the search text for the slashed package
    * variant.
    */
   private static String indyString1(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(2, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 3; supplies the replacement text for the slashed package variant.
    */
   private static String indyString2(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(3, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 4; supplies the search text for the dotless variant, called with the slot ANDed with its
    * mask.
    */
   private static String indyString3(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(4, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 5; supplies the replacement text for the dotless variant.
    */
   private static String indyString4(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(5, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 6; supplies the search text of the second replacement in the flat variant.
    */
   private static String indyString5(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(6, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 7; supplies the replacement text of the second replacement in the flat variant.
    */
   private static String indyString6(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(7, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 8; supplies the search text of the first replacement in the flat variant.
    */
   private static String indyString7(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(8, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 9; supplies the replacement text of the first replacement in the flat variant.
    */
   private static String indyString8(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(9, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 10; called once per match in decodePlaceholders with slot 0 and keyLongA.
    */
   private static String indyString9(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(10, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 11; gives the name compared in the hash case that selects slotMin.
    */
   private static String indyString10(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(11, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 12; gives the name compared in the hash case that selects slashedIndex.
    */
   private static String indyString11(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(12, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 13; gives the name compared in the hash case that selects packageIndex.
    */
   private static String indyString12(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(13, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 14; gives the name compared in the hash case that selects flatIndex.
    */
   private static String indyString13(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(14);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(14, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 15; gives the prefix of the exception message for an unknown placeholder.
    */
   private static String indyString14(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(15);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(15, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 16; gives the suffix appended to a replacement that is not followed by delimiterChar.
    */
   private static String indyString15(int slot, long key) {
      LinkageCell linked = LinkageCell.cells.get(16);
      if (linked == null) {
         try {
            linked = LinkageCell.ensureSlot(16, LinkageCell.initSlot(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.ensureSlot(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   // Lazily linked call site or handle per slot, remembering a linkage failure if one occurred.
   private static final class LinkageCell {
      /**
       * Seventeen cells: cell 1 holds the bootstrap handle and cells 0 and 2 to 16 hold the call
       * sites of indyString0 to indyString15.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(17);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet publishes only into an empty cell, and the stored cell is returned, so in a
       * race every thread ends up with the first result stored, success or failure alike.
       */
      static LinkageCell ensureSlot(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is rethrown on every access, so a cell that failed to link never retries.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it
       * with the given arguments, and passes the result through an identity handle for the Class
       * in arguments[2], which casts it to that type. Errors escape as they are; any other
       * Throwable is wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise the reflective failure maps to the
       * matching error type, with IncompatibleClassChangeError for any other kind, and keeps the
       * original cause or the exception itself as its cause.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            e = new IllegalAccessError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchMethodException) {
            e = new NoSuchMethodError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchFieldException) {
            e = new NoSuchFieldError(thrown.getMessage());
         }

         e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return e;
      }

      /**
       * arguments is lookup, name and expected type in that order; the result must be a CallSite
       * whose target type equals arguments[2] exactly, or linking fails. Errors propagate
       * unchanged and any other Throwable becomes a BootstrapMethodError.
       */
      static Object initSlot(MethodHandle bootstrap, Object... arguments) {
         try {
            Object e = bootstrap.invokeWithArguments(arguments);
            if (!(e instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)e).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return e;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Same erased-cast rethrow as sneakyThrow, used after invokeExact so a target's exception
       * reaches the caller unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
