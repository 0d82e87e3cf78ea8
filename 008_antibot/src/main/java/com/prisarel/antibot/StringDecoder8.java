/*
 * Supplies string transforms that hand their work to the Sanitizer class, plus the machinery that
 * produces Sanitizer's labels and regular expressions when the class loads. The static initializer
 * writes numeric settings into Sanitizer's static fields, sizes and fills its text arrays, and
 * then builds labels and patterns through the decodeSite methods. Each decodeSite method links a
 * call site once, through the bootstrap method c found by decodeHandle, and then calls its target
 * with an int index and a long key. CallSiteCache keeps each linked object, or the linkage error,
 * in a shared atomic array so every later call reuses it. decrypt turns one stored Base64 text
 * into plain text and memoizes it per index.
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Static-only holder: every method and field is static and no instance state is used.
 */
public class StringDecoder8 {
   private static int hashMinLength;
   private static int configInt1;
   private static long xorKeyPart1;
   private static Pattern primaryPattern;
   public static String primaryLabel;
   private static long xorKeyPart2;
   private static int loopStartIndexAlt;
   private static int spaceReplacement;
   public static char primaryChar;
   private static int configInt2;
   private static int pipeUpperFlag;
   private static int configInt3;
   private static long xorKeyPart3;
   private static int configInt4;
   private static int spaceSeparator;
   private static int spaceLowerFlag;
   private static int configInt5;
   private static int dotUpperFlag;
   private static int configInt6;
   private static int configInt7;
   private static int ampersandMinLength;
   private static int configInt8;
   private static long xorKeyPart6;
   private static int dashLowerFlag;
   private static int configInt9;
   private static int ampersandOffset;
   private static long xorKeyPart7;
   private static long xorKeyPart8;
   private static int pipeSeparator;
   private static int configInt10;
   private static int dashReplacement;
   private static int configInt11;
   private static long xorKeyPart9;
   private static long auxSeed;
   private static int configInt12;
   private static int dotLowerFlag;
   private static long xorKeyPart11;
   private static int configInt14;
   private static int configInt13;
   private static long xorKeyPart12;
   private static int configInt15;
   private static int configInt17;
   private static int trailingSkip;
   public static char tertiaryChar;
   private static int dotSeparator;
   private static Pattern secondaryPattern;
   private static int configInt18;
   private static int configInt19;
   private static int configInt20;
   private static int configInt21;
   private static int ampersandTargetOffset;
   private static int configInt22;
   private static int configInt23;
   private static int hashScanOffset;
   private static int configInt24;
   private static int hashStartOffset;
   private static long xorKeyPart13;
   private static long xorKeyPart14;
   private static int quoteScanEnd;
   private static int configInt25;
   private static int ampersandSkipChar;
   private static long auxKey;
   private static int dotReplacement;
   private static int quoteChar;
   private static int configInt26;
   private static long xorKeyPart18;
   private static int dashUpperFlag;
   private static int xorKeyPart10;
   private static int configInt28;
   private static int configInt29;
   private static int configInt30;
   private static long xorKeyPart17;
   private static int configInt31;
   private static long xorKeyPart16;
   private static int configInt32;
   private static int configInt33;
   private static String[] encryptedTexts;
   private static int configInt34;
   private static int configInt35;
   private static String[] decryptedCache;
   private static long xorKeyPart15;
   private static int configInt36;
   private static int pipeLowerFlag;
   private static int dashSeparator;
   private static int configInt37;

   // Bootstrap that links each call site to Sanitizer's string decoder.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the exact type the caller asked for, so the call
         // site's target type equals the requested type, which CallSiteCache.site checks before
         // accepting it.
         return new MutableCallSite(lookup.findStatic(Sanitizer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decode("\u00f7\u0119\u011b\u00fb\u011f\u013e\u0136\u014c\u0138\u0107\u0145\u013b\u0149\u0143\u010c\u0131\u0153\u0152\u014a\u0150\u014a\u011f", (byte) 40, 66), Sanitizer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or descriptor failure is wrapped with the requested name and type appended,
         // keeping the original exception as the cause.
         throw new RuntimeException(DescriptorDecoder.decode("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u07d4\u0806\u07e2\u080c\u07fc\u07f6\u080e\u07fb\u07eb\u07ec\u07fb\u07ff\u0814\u0816\u0488", (byte) 40, 67) + name + StringDecoderE.decode("\u051e", (byte) 40, 69) + type.toString(), e);
      }
   }

   public static String replaceDash(String text) {
      // Delegates to Sanitizer.replaceChar, passing the stored separator and replacement as chars
      // and turning the two int flags into booleans, where any nonzero value means true.
      return Sanitizer.replaceChar(text, (char) Sanitizer.dashSeparator, (char) Sanitizer.dashReplacement, Sanitizer.dashUpperFlag != 0, Sanitizer.dashLowerFlag != 0);
   }

   private static String decrypt(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key seed mixes the caller's long with two fixed values; it only matters on the first
      // call for a given index, because later calls return the cached text without looking at the
      // key.
      long keySeed = l ^ 0x13L ^ 0xb608fecfd0f9d942L;
      // The cache check is not synchronized, so two threads missing at once both decrypt and the
      // later write replaces the earlier one with the same text.
      if (Sanitizer.decryptedCache[i] == null) {
         Cipher desCipher;
         SecretKeyFactory skf;
         try {
            // The cipher and key factory are looked up on every cache miss, not kept between
            // calls.
            desCipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (62 + 7), 83, 47, (byte) (41 + 26), (byte) (25 + 41), (byte) (45 + 22), (byte) (4 + 43), (byte) (56 + 24), (byte) (46 + 29), (byte) (30 + 37), (byte) (16 + 67), (byte) (46 + 7), (byte) (5 + 75), (byte) (25 + 72), (byte) (20 + 80), (byte) (89 + 11), (byte) (77 + 28), (byte) (25 + 85), (byte) (45 + 58)}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (2 + 66), 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A lookup failure becomes an unchecked RuntimeException that carries only a message,
            // not the original exception.
            throw new RuntimeException(StringDecoderN2.decode("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u045c\u048e\u046a\u0494\u0484\u047e\u0496\u0483\u0473\u0474\u0483\u0487\u049c\u049e", (byte) 27, 66));
         }

         // Key bytes are the seed's bytes, most significant first.
         byte[] key = new byte[8];
         // The top byte comes from an unsigned shift of 56 bits, so the sign of the seed does not
         // leak into it.
         key[0] = (byte) (int) (keySeed >>> 56);
         for (int r = 1; r < 8; r++) {
            // Shifting left by r bytes and then right by 56 isolates byte r. Example: seed
            // 0x0102030405060708 with r = 3 shifts to 0x0405060708000000, and >>> 56 leaves 0x04,
            // so the key becomes 01 02 03 04 05 06 07 08.
            key[r] = (byte) (int) (keySeed << r * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key goes through DESKeySpec and the key factory, and
         // the IV is eight zero bytes, so decryption depends on the stored text, the index and the
         // seed alone.
         desCipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // The stored text must be valid Base64 for the decoder and a whole padded block sequence
         // for doFinal; otherwise an IllegalArgumentException, BadPaddingException or
         // IllegalBlockSizeException escapes and nothing is cached for this index.
         Sanitizer.decryptedCache[i] = new String(desCipher.doFinal(Base64.getDecoder().decode(Sanitizer.encryptedTexts[i])), StandardCharsets.UTF_8);
      }

      // Precondition: i must be a valid index into both decryptedCache and encryptedTexts, which
      // the static initializer sizes from two separate settings.
      return Sanitizer.decryptedCache[i];
   }

   public static String replaceSpace(String text) {
      // Same delegation as replaceDash but with the space separator, replacement and flags.
      return Sanitizer.replaceChar(text, (char) Sanitizer.spaceSeparator, (char) Sanitizer.spaceReplacement, Sanitizer.spaceUpperFlag != 0, Sanitizer.spaceLowerFlag != 0);
   }

   public static String sanitize(String text) {
      // Order matters: preprocess runs first and its result is what postprocess sees.
      return Sanitizer.postprocess(Sanitizer.preprocess(text));
   }

   public static String replaceSecondary(String text) {
      // Null and empty input are returned as they are; otherwise every match of the secondary
      // pattern is replaced. Because Matcher.replaceAll treats dollar signs and backslashes in the
      // replacement as group references and escapes, the produced replacement text is read by
      // those rules.
      return text != null && !text.isEmpty() ? Sanitizer.secondaryPattern.matcher(text).replaceAll(decodeSite5(Sanitizer.configInt12, Sanitizer.xorKeyPart1 ^ Sanitizer.xorKeyPart12)) : text;
   }

   private static String decodeSite0(int p0, long p1) {
      // Cell 0 belongs only to this method; a null cell means no link attempt has been stored yet.
      CallSiteCache cache = CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            // Bootstraps with the lookup, a call-site name and the (int, long) to String type;
            // decodeHandle itself may throw a cached LinkageError, which this catch also stores.
            Object value = CallSiteCache.site(decodeHandle(), MethodHandles.lookup(), "\u3e80", decodeType());
            // keep returns whichever entry won the race, so a thread that loses still uses the
            // winner's call site.
            cache = CallSiteCache.keep(0, value, null);
         } catch (LinkageError failure) {
            // A linkage failure is stored too, so the same error is thrown on every later call
            // instead of linking again.
            cache = CallSiteCache.keep(0, null, failure);
         }
      }

      try {
         // The String cast makes the invocation's type exactly (int, long) to String, which
         // invokeExact requires; without it the return type would be Object and the call would
         // fail with WrongMethodTypeException.
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         // pass rethrows the target's own exception unchanged, checked or not; the throw keyword
         // only tells the compiler the method ends here.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle decodeHandle() {
      // Cell 1 holds the bootstrap handle shared by all six decodeSite methods, so the reflective
      // lookup of c happens once.
      CallSiteCache cache = CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            // The lookup must find c with exactly the bootstrap type below, (Lookup, String,
            // MethodType) to Object.
            Object value = MethodHandles.lookup().findStatic(StringDecoder8.class, "c", bootstrapType());
            cache = CallSiteCache.keep(1, value, null);
         } catch (ReflectiveOperationException failure) {
            // Reflective failures are turned into the matching LinkageError before caching,
            // because a cache entry can only hold a LinkageError.
            cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
         } catch (LinkageError failure) {
            cache = CallSiteCache.keep(1, null, failure);
         }
      }

      // Either returns the cached handle or throws the cached error; it never returns null after a
      // failure.
      return (MethodHandle) cache.get();
   }

   private static MethodType bootstrapType() {
      // Matches the parameters of c, which returns Object rather than CallSite; site checks the
      // actual type of the result.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      // This is both the type passed to the bootstrap and the exact type every decodeSite
      // invocation uses, so the two must stay in step.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSite1(int p0, long p1) {
      // Same pattern as decodeSite0, using cell 2.
      CallSiteCache cache = CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            Object value = CallSiteCache.site(decodeHandle(), MethodHandles.lookup(), "\u3e83", decodeType());
            cache = CallSiteCache.keep(2, value, null);
         } catch (LinkageError failure) {
            cache = CallSiteCache.keep(2, null, failure);
         }
      }

      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeSite2(int p0, long p1) {
      // Same pattern as decodeSite0, using cell 3.
      CallSiteCache cache = CallSiteCache.cells.get(3);
      if (cache == null) {
         try {
            Object value = CallSiteCache.site(decodeHandle(), MethodHandles.lookup(), "\u3e86", decodeType());
            cache = CallSiteCache.keep(3, value, null);
         } catch (LinkageError failure) {
            cache = CallSiteCache.keep(3, null, failure);
         }
      }

      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeSite3(int p0, long p1) {
      // Same pattern as decodeSite0, using cell 4.
      CallSiteCache cache = CallSiteCache.cells.get(4);
      if (cache == null) {
         try {
            Object value = CallSiteCache.site(decodeHandle(), MethodHandles.lookup(), "\u3e89", decodeType());
            cache = CallSiteCache.keep(4, value, null);
         } catch (LinkageError failure) {
            cache = CallSiteCache.keep(4, null, failure);
         }
      }

      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeSite4(int p0, long p1) {
      // Same pattern as decodeSite0, using cell 5.
      CallSiteCache cache = CallSiteCache.cells.get(5);
      if (cache == null) {
         try {
            Object value = CallSiteCache.site(decodeHandle(), MethodHandles.lookup(), "\u3e8c", decodeType());
            cache = CallSiteCache.keep(5, value, null);
         } catch (LinkageError failure) {
            cache = CallSiteCache.keep(5, null, failure);
         }
      }

      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeSite5(int p0, long p1) {
      // Uses the same call-site name as decodeSite0 but its own cell 6, so it gets a separately
      // linked call site.
      CallSiteCache cache = CallSiteCache.cells.get(6);
      if (cache == null) {
         try {
            Object value = CallSiteCache.site(decodeHandle(), MethodHandles.lookup(), "\u3e80", decodeType());
            cache = CallSiteCache.keep(6, value, null);
         } catch (LinkageError failure) {
            cache = CallSiteCache.keep(6, null, failure);
         }
      }

      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * One immutable entry per cell: either a linked value or the LinkageError met while linking,
    * never replaced once stored.
    */
   private static final class CallSiteCache {
      /**
       * Seven cells: 0 and 2 to 6 for the decodeSite methods and 1 for the bootstrap handle;
       * adding a site means growing this length.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(7);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet only succeeds on an empty cell, so the first stored entry is permanent
         // and later attempts are discarded.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is rethrown as the same object each time, so its stack trace is from the
         // first failure.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are the lookup, the name and the expected type, in the order c
            // declares them.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors, including the ClassCastException-free LinkageErrors above, pass through as
            // they are; RuntimeExceptions and checked exceptions are wrapped in
            // BootstrapMethodError with the original as cause.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // If reflection already wrapped a LinkageError, that error is reused rather than wrapped
         // again.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the fallback; the three checks below replace it in
            // turn, so the last matching exception kind decides the error class.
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

            // The cause is the exception's own cause when there is one, otherwise the exception
            // itself, so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The unchecked cast lets any Throwable, checked or not, leave without a throws clause,
         // since T is inferred as RuntimeException at the call sites; the method never returns
         // normally.
         throw (T) thrown;
      }
   }

   static {
      // Each setting is made either by Integer or Long reverse, or by x >>> n | x << -n, which
      // rotates x right by n mod 32 (~n + 1 equals -n); the trailing & ~0 leaves the value
      // unchanged.
      Sanitizer.replacementSeed = (0 >>> 190 | 0 << ~190 + 1) & ~0;
      Sanitizer.xorKeyPart19 = Long.reverse(3796383731063551267L);
      Sanitizer.xorKeyPart14 = Long.reverse(-4035225266123964416L);
      Sanitizer.configInt12 = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.xorKeyPart1 = Long.reverse(3796383731063551267L);
      Sanitizer.xorKeyPart12 = Long.reverse(-4035225266123964416L);
      Sanitizer.dotSeparator = (350224384 >>> 245 | 350224384 << ~245 + 1) & ~0;
      Sanitizer.dotReplacement = Integer.reverse(1677721600);
      Sanitizer.dotUpperFlag = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.dotLowerFlag = 32 >>> 229 | 32 << ~229 + 1;
      Sanitizer.dashSeparator = Integer.reverse(1677721600);
      Sanitizer.dashReplacement = 10944512 >>> 112 | 10944512 << ~112 + 1;
      Sanitizer.dashUpperFlag = (536870912 >>> 29 | 536870912 << -29) & ~0;
      Sanitizer.dashLowerFlag = 256 >>> 168 | 256 << ~168 + 1;
      Sanitizer.spaceSeparator = Integer.reverse(1677721600);
      Sanitizer.spaceReplacement = Integer.reverse(-452984832);
      Sanitizer.spaceUpperFlag = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.spaceLowerFlag = Integer.reverse(0);
      Sanitizer.pipeSeparator = Integer.reverse(1677721600);
      Sanitizer.pipeReplacement = 2736128 >>> 238 | 2736128 << ~238 + 1;
      Sanitizer.pipeUpperFlag = Integer.reverse(0);
      Sanitizer.pipeLowerFlag = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.configInt32 = Integer.reverse(67108864);
      Sanitizer.configInt24 = (2097152 >>> 213 | 2097152 << ~213 + 1) & ~0;
      Sanitizer.configInt11 = Integer.reverse(1073741824);
      Sanitizer.xorKeyPart18 = Long.reverse(3796383731063551267L);
      Sanitizer.xorKeyPart17 = Long.reverse(-4035225266123964416L);
      Sanitizer.configInt27 = Integer.reverse(0);
      Sanitizer.configInt33 = Integer.reverse(-452984832);
      Sanitizer.configInt28 = 2 >>> 225 | 2 << -225;
      Sanitizer.configInt18 = -2147483565 >>> 31 | -2147483565 << ~31 + 1;
      Sanitizer.configInt8 = (4 >>> 161 | 4 << ~161 + 1) & ~0;
      Sanitizer.configInt31 = 171008 >>> 42 | 171008 << -42;
      Sanitizer.configInt37 = 201326592 >>> 90 | 201326592 << -90;
      Sanitizer.configInt9 = (2736128 >>> 110 | 2736128 << ~110 + 1) & ~0;
      Sanitizer.configInt6 = 1024 >>> 40 | 1024 << -40;
      Sanitizer.configInt20 = Integer.reverse(-452984832);
      Sanitizer.configInt16 = Integer.reverse(-1610612736);
      Sanitizer.loopStartIndexAlt = 0 >>> 241 | 0 << -241;
      Sanitizer.trailingSkip = (2 >>> 1 | 2 << -1) & ~0;
      Sanitizer.quoteOffset = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.quoteChar = -1073741816 >>> 30 | -1073741816 << -30;
      Sanitizer.configInt34 = Integer.reverse(-536870912);
      Sanitizer.configInt19 = Integer.reverse(1073741824);
      Sanitizer.quoteScanEnd = Integer.reverse(-536870912);
      Sanitizer.xorKeyPart10 = 12582912 >>> 54 | 12582912 << -54;
      Sanitizer.configInt10 = Integer.reverse(-1);
      Sanitizer.xorKeyPart13 = Long.reverse(-238841535060413149L);
      Sanitizer.configInt15 = -1 >>> 165 | -1 << ~165 + 1;
      Sanitizer.configInt23 = 1048576 >>> 242 | 1048576 << -242;
      Sanitizer.xorKeyPart15 = Long.reverse(-238841535060413149L);
      Sanitizer.configInt26 = -1 >>> 100 | -1 << -100;
      Sanitizer.loopStartIndex = Integer.reverse(0);
      Sanitizer.ampersandMinLength = 33554432 >>> 56 | 33554432 << -56;
      Sanitizer.ampersandOffset = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.ampersandSkipChar = (286720 >>> 13 | 286720 << ~13 + 1) & ~0;
      Sanitizer.configInt3 = 1342177280 >>> 156 | 1342177280 << -156;
      Sanitizer.configInt2 = -1 >>> 21 | -1 << -21;
      Sanitizer.xorKeyPart5 = Long.reverse(-238841535060413149L);
      Sanitizer.configInt7 = (-1 >>> 94 | -1 << -94) & ~0;
      Sanitizer.ampersandTargetOffset = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.hashStartOffset = Integer.reverse(-536870912);
      Sanitizer.hashMinLength = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.hashScanOffset = Integer.reverse(Integer.MIN_VALUE);
      Sanitizer.configInt1 = -2147483647 >>> 62 | -2147483647 << -62;
      Sanitizer.xorKeyPart7 = Long.reverse(3796383731063551267L);
      Sanitizer.xorKeyPart11 = Long.reverse(-4035225266123964416L);
      Sanitizer.configInt4 = (-1 >>> 255 | -1 << -255) & ~0;
      Sanitizer.configInt22 = (6144 >>> 201 | 6144 << ~201 + 1) & ~0;
      Sanitizer.configInt38 = Integer.reverse(805306368);
      Sanitizer.configInt35 = (560 >>> 4 | 560 << -4) & ~0;
      Sanitizer.configInt36 = Integer.reverse(1677721600);
      Sanitizer.configInt21 = Integer.reverse(-536870912);
      Sanitizer.xorKeyPart9 = Long.reverse(3796383731063551267L);
      Sanitizer.xorKeyPart16 = Long.reverse(-4035225266123964416L);
      Sanitizer.configInt5 = Integer.reverse(-452984832);
      Sanitizer.configInt30 = Integer.reverse(268435456);
      Sanitizer.configInt13 = (-1 >>> 202 | -1 << ~202 + 1) & ~0;
      Sanitizer.xorKeyPart8 = Long.reverse(-238841535060413149L);
      Sanitizer.configInt25 = (18 >>> 193 | 18 << ~193 + 1) & ~0;
      Sanitizer.xorKeyPart6 = Long.reverse(3796383731063551267L);
      Sanitizer.xorKeyPart3 = Long.reverse(-4035225266123964416L);
      Sanitizer.configInt17 = (20 >>> 97 | 20 << -97) & ~0;
      Sanitizer.xorKeyPart4 = Long.reverse(-238841535060413149L);
      Sanitizer.configInt14 = (22 >>> 33 | 22 << -33) & ~0;
      Sanitizer.configInt29 = -1 >>> 151 | -1 << -151;
      Sanitizer.xorKeyPart2 = Long.reverse(-238841535060413149L);
      // The arrays must exist before initEncodedTexts fills them, and both must be filled before
      // any decodeSite call below reads them.
      Sanitizer.decryptedCache = new String[Sanitizer.configInt22];
      Sanitizer.encryptedTexts = new String[Sanitizer.configInt38];
      Sanitizer.initEncodedTexts();
      // The three chars are narrowed from int settings, keeping only the low 16 bits.
      Sanitizer.primaryChar = (char) Sanitizer.configInt35;
      Sanitizer.secondaryChar = (char) Sanitizer.configInt36;
      // From here each label or pattern is produced by a separate call site; the long argument is
      // the XOR of two stored key parts or a single part, and the int argument picks the entry.
      Sanitizer.primaryLabel = decodeSite0(Sanitizer.configInt21, Sanitizer.xorKeyPart9 ^ Sanitizer.xorKeyPart16);
      Sanitizer.tertiaryChar = (char) Sanitizer.configInt5;
      Sanitizer.secondaryLabel = decodeSite1(Sanitizer.configInt30 & Sanitizer.configInt13, Sanitizer.xorKeyPart8);
      // Patterns are compiled during class initialization, so a produced string with invalid regex
      // syntax throws PatternSyntaxException and class initialization fails with
      // ExceptionInInitializerError.
      Sanitizer.stripPattern = Pattern.compile(decodeSite2(Sanitizer.configInt25, Sanitizer.xorKeyPart6 ^ Sanitizer.xorKeyPart3));
      Sanitizer.secondaryPattern = Pattern.compile(decodeSite3(Sanitizer.configInt17, Sanitizer.xorKeyPart4));
      Sanitizer.primaryPattern = Pattern.compile(decodeSite4(Sanitizer.configInt14 & Sanitizer.configInt29, Sanitizer.xorKeyPart2));
   }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String resolve(String text, int key, int mode) {
        return text;
    }
}
