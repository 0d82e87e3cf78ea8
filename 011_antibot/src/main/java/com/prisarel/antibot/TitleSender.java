/*
 * Shows or clears a title on a Bukkit player for the BotGuard interface, and fills an empty title
 * or subtitle with a default text. The default texts and two Player method names are kept as
 * Base64 DES ciphertext in a four-entry table, which initStrings fills during class
 * initialization. a(int, long) decrypts an entry on first use and caches it. Callers reach a only
 * through four helper methods, and each helper binds its own call site once through the bootstrap
 * c and keeps it in a CallSiteCache cell. The constructor uses the two names to check that Player
 * offers those methods, and throws NoSuchMethodException if it does not.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class TitleSender implements BotGuard {
   /**
    * Size of the decrypted-string cache. Integer.reverse(536870912) moves bit 29 to bit 2, which
    * gives 4.
    */
   private static int cacheLength;
   private static int maskA;
   private static int maskB;
   private static String[] encryptedStrings;
   private static long keyA;
   private static int secondParamIndex;
   private static long keyB;
   private static long seedA;
   private static int noArgNameIndex;
   /**
    * Size of the ciphertext table. Java takes shift distances mod 32, so 2^19 >>> 113 is 2^19 >>>
    * 17, which is 4, and 2^19 << -113 is a shift of 15, which overflows to 0; the result is 4.
    */
   private static int encryptedLength;
   private static int indexMask;
   private static int thirdParamIndex;
   private static long keyC;
   private static long keyD;
   private static int keyCount;
   /**
    * Evaluates to 0 and serves as the table index of the five-argument method name.
    */
   private static int stepValue = (0 >>> 159 | 0 << -159) & ~0;
   private static int subtitleStringIndex;
   private static long keyE;
   private static int fifthParamIndex;
   private static int firstParamIndex;
   private static int noArgCount;
   private static String[] decryptedStrings;
   private static int fourthParamIndex;
   /**
    * Same constant as keyE. keyC and keyB also share one constant, and keyA and keyD share
    * another.
    */
   private static long keyF = Long.reverse(4167343602486064619L);

   // Bootstrap for the string call sites; it is looked up by the name "c" and links to a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The name argument is used only in the error message, so every site bound here targets the
      // same method. asType adapts the handle to the type the caller requested, and
      // CallSiteCache.site checks that type afterwards.
      try {
         return new MutableCallSite(
            lookup.findStatic(
               TitleSender.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringVault.reveal("\u0535\u0557\u0559\u0539\u055d\u057c\u0574\u058a\u0576\u0545\u0583\u0579\u0587\u0581\u054a\u056f\u0591\u0590\u0588\u058e\u0588\u055d", (byte) 81, 70),
                  TitleSender.class.getClassLoader())
            )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(ErrorTextDecoder.decode("\u0184\u0191\u0190\u0153\u0193\u018f\u018a\u0193\u019e\u018d\u015a\u018d\u019b\u01a2\u0198\u0192\u01a0\u01a6\u0162\u04f2\u04f5\u04f4\u04f5\u04fa\u04f3\u04ed\u0502\u0176", (byte) 81, 65)
            + name + SeparatorDecoder.decode("\u015b", (byte) 81, 65) + type.toString(), e);
      }
   }

   /**
    * Only clears any title the player currently sees. handleJoin reuses it when both texts are
    * empty.
    */
   @Override
   public void checkPlayer(Player player) {
      player.resetTitle();
   }

   static {
      // Integer.reverse mirrors the bit order, so these constants come out small: keyCount is 5,
      // the parameter indexes are 0 to 3, noArgNameIndex is 1, noArgCount is 0,
      // subtitleStringIndex is 3, and indexMask and maskA are -1. For example, -1610612736 has
      // bits 31 and 29 set; they move to bits 0 and 2, giving 5.
      keyC = Long.reverse(3170534137668829184L);
      keyCount = Integer.reverse(-1610612736);
      firstParamIndex = Integer.reverse(0);
      secondParamIndex = Integer.reverse(-2147483648);
      thirdParamIndex = Integer.reverse(1073741824);
      fourthParamIndex = Integer.reverse(-1073741824);
      // 102 mod 32 is 6 and -102 mod 32 is 26, so 256 >>> 6 is 4 and 256 << 26 overflows to 0. The
      // fifth index is therefore 4.
      fifthParamIndex = 256 >>> 102 | 256 << ~102 + 1;
      noArgNameIndex = Integer.reverse(-2147483648);
      indexMask = Integer.reverse(-1);
      keyA = Long.reverse(1573270217120658923L);
      noArgCount = Integer.reverse(0);
      // 2^20 >>> 19 is 2 and 2^20 << 13 overflows to 0, so maskB is 2. Masked with maskA (-1), it
      // selects entry 2 as the default title.
      maskB = 1048576 >>> 115 | 1048576 << ~115 + 1;
      maskA = Integer.reverse(-1);
      keyD = Long.reverse(1573270217120658923L);
      subtitleStringIndex = Integer.reverse(-1073741824);
      keyE = Long.reverse(4167343602486064619L);
      keyB = Long.reverse(3170534137668829184L);
      cacheLength = Integer.reverse(536870912);
      encryptedLength = (524288 >>> 113 | 524288 << ~113 + 1) & ~0;
      // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
      // and a reads decryptedStrings.
      decryptedStrings = new String[cacheLength];
      encryptedStrings = new String[encryptedLength];
      initStrings();
   }

   // Fills the table of encrypted strings that a(int, long) decrypts on demand.
   private static void initStrings() {
      try {
         seedA = -2905467367477302372L;
         long key = seedA ^ 0x6185d766bfbe9b2aL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte)(34 + 35), (byte)(78 + 5), (byte)(37 + 10), (byte)(42 + 25), (byte)(20 + 46), (byte)(8 + 59), (byte)(33 + 14), (byte)(47 + 33), (byte)(74 + 1), (byte)(38 + 29), (byte)(54 + 29), (byte)(29 + 24), 80, (byte)(25 + 72), (byte)(63 + 37), (byte)(32 + 68), (byte)(95 + 10), (byte)(44 + 66), (byte)(94 + 9)}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(5 + 64), 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the long into eight key bytes, most significant first. Shifting left by i*8 and
         // then right by 56 leaves the i-th byte from the top, so i = 1 takes bits 55 to 48.
         keyBytes[0] = (byte)(int)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1, only the case-0 branch runs. It fills entries 0 to 3, which a(int,
         // long) decrypts later.
         int count = 1;

         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = StringVault.reveal("\u055b\u0532\u0527\u052d\u0530\u055d\u0559\u0533\u0522\u053e\u055e\u0538\u0527\u0537\u0567\u054a\u0526\u051f\u0540\u0527\u055b\u0539\u0536\u0537", (byte) 39, 70);
                  encryptedStrings[1] = GlyphDecoder.decode("\u0455\u045f\u048f\u0476\u0496\u045f\u04a7\u0473\u0475\u0464\u0479\u048b\u0483\u048d\u048a\u047f\u048c\u0483\u04a5\u0483\u0487\u04a6\u047d\u047e", (byte) 39, 68);
                  encryptedStrings[2] = SymbolDecoder.decode("\u0537\u0515\u055d\u055e\u053a\u055f\u051b\u0531\u054d\u051b\u055c\u052b", (byte) 39, 69);
                  encryptedStrings[3] = StringVault.unwrap("\u0121\u00ff\u0147\u0148\u0124\u0149\u0105\u011b\u0137\u0105\u0146\u0115", (byte) 39, 66);
                  break;
               case 1:
                  encryptedStrings[0] = LetterDecoder.decode("\u0145\u011c\u0111\u0117\u011a\u0147\u0143\u011d\u010c\u0128\u0147\u0150\u014c\u011e\u014d\u014a\u012d\u014e\u0110\u0123\u0147\u0123\u0120\u0121", (byte) 39, 66);
                  encryptedStrings[1] = RuneDecoder.decode("\u00f8\u0102\u0132\u0119\u0139\u0102\u014a\u0116\u0118\u0107\u011c\u0143\u012b\u0142\u012f\u0112\u011f\u0112\u0147\u0141\u0114\u0133\u0120\u0121", (byte) 39, 66);
                  encryptedStrings[2] = CharShifter.decode("\u0496\u045a\u0464\u0495\u047d\u0460\u0478\u0474\u0463\u0468\u049f\u0472", (byte) 39, 67);
                  encryptedStrings[3] = TextScrambler.decode("\u0490\u048f\u04a5\u047c\u049e\u045a\u0481\u04ab\u0481\u048c\u0489\u0472", (byte) 39, 67);
                  break;
               case 2:
                  encryptedStrings[0] = LetterDecoder.decode("\u0103\u0115\u0101\u0127\u013a\u0135\u0145\u010d\u0142\u013d\u011b\u0111\u010f\u012e\u011d\u010b\u0134\u0115\u0140\u0125\u0156\u0123\u0120\u0121", (byte) 39, 66);
                  break;
               case 4:
                  encryptedStrings[0] = StringVault.unmask("\u049b\u04a2\u046f\u0498\u0494\u0460\u0469\u0481\u046b\u0480\u0468\u0472", (byte) 39, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the failure on unchanged, including checked exceptions this method does
         // not declare.
         throw rethrow(thrown);
      }
   }

   public TitleSender() throws NoSuchMethodException {
      super();
      // Entry 0 supplies the name. The parameter types built next are String, String, int, int,
      // int, so getMethod succeeds only if Player has that overload.
      String methodName = requiredMethodName(stepValue, keyF ^ keyC);
      Class<?>[] parameterTypes = new Class[keyCount];
      parameterTypes[firstParamIndex] = String.class;
      parameterTypes[secondParamIndex] = String.class;
      parameterTypes[thirdParamIndex] = Integer.TYPE;
      parameterTypes[fourthParamIndex] = Integer.TYPE;
      parameterTypes[fifthParamIndex] = Integer.TYPE;
      // The result is discarded. The call matters only for the NoSuchMethodException it throws
      // when the method is missing, which makes construction fail.
      Player.class.getMethod(methodName, parameterTypes);
      parameterTypes = new Class[noArgCount];
      // Entry 1 names a method with no parameters, because noArgCount is 0 and noArgNameIndex &
      // indexMask is 1.
      Player.class.getMethod(requiredNoArgMethodName(noArgNameIndex & indexMask, keyA), parameterTypes);
   }

   // Decrypts and caches the string at the given index; it is looked up by the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key passed in is XORed with two fixed constants before use. Callers therefore pass the
      // keys stored in the static fields, not the DES key itself.
      key = key ^ 0x34L ^ 0x6185d766bfbe9b2aL;
      // Decryption runs only while the cache slot is null; after that the cached string is
      // returned. index must be below 4, the length of both tables.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte)(16 + 52), (byte)(36 + 33), (byte)(4 + 79), 47, (byte)(34 + 33), (byte)(59 + 7), (byte)(6 + 61), (byte)(35 + 12), (byte)(32 + 48), (byte)(16 + 59), (byte)(59 + 8), (byte)(76 + 7), (byte)(3 + 50), (byte)(20 + 60), (byte)(89 + 8), (byte)(98 + 2), (byte)(62 + 38), 105, (byte)(55 + 55), (byte)(88 + 15)}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(13 + 56), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(FailureTextDecoder.decode("\u0567\u0574\u0573\u0536\u0576\u0572\u056d\u0576\u0581\u0570\u053d\u0570\u057e\u0585\u057b\u0575\u0583\u0589\u0545\u08d5\u08d8\u08d7\u08d8\u08dd\u08d6\u08d0\u08e5", (byte) 72, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Each entry is Base64 text: it is decoded, then decrypted, and the plaintext bytes are
         // read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public void handleJoin(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
      // Both texts empty clears the title instead of sending blanks. title and subtitle must not
      // be null, since isEmpty is called on each.
      if (title.isEmpty() && subtitle.isEmpty()) {
         this.checkPlayer(player);
      } else {
         if (title.isEmpty()) {
            // Entry 2 of the table, because maskB & maskA is 2.
            title = defaultTitle(maskB & maskA, keyD);
         }

         if (subtitle.isEmpty()) {
            // Entry 3, the value of subtitleStringIndex.
            subtitle = defaultSubtitle(subtitleStringIndex, keyE ^ keyB);
         }

         player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Erasure makes the cast to T a no-op at run time, so the original throwable is thrown
      // unchanged. The RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }

   private static String requiredMethodName(int index, long key) {
      // Cell 0 belongs to this method. Once a site or a linkage error is stored there, every later
      // call reuses it.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so later calls rethrow the same error instead
            // of linking again.
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly the (int, long)String type. stringIntLongType supplies that
         // type, and site has already checked the target against it.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to the bootstrap c, which all four call sites share.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TitleSender.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflection failure is converted into the matching LinkageError so it can be cached
            // like the other errors.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the signature of c: Lookup, name and type in, Object out.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String requiredNoArgMethodName(int index, long key) {
      // Same scheme as requiredMethodName, but in cell 2.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      /**
       * One cell per cached item: cells 0, 2, 3 and 4 hold the string call sites and cell 1 holds
       * the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         super();
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means the first stored result wins if two threads link at once.
         // The read that follows returns whichever result was stored.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached error is thrown again on every get.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are Lookup, name and type, in that order, so arguments[2] is the
            // MethodType the site's target must have.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors such as LinkageError pass through unchanged; any other throwable is wrapped
            // in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap with at least two parameters whose first is a Lookup. The
            // bootstrap's result then goes through an identity handle for the class in
            // arguments[2], which casts it to that type.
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // The checks below run in order, and a later match overwrites an earlier one.
         // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         // Error counterparts; any other exception becomes IncompatibleClassChangeError.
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

            // The cause recorded is the underlying cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as TitleSender.rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   private static MethodType stringIntLongType() {
      // The (int, long)String type that every string call site must have.
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String defaultTitle(int index, long key) {
      // Cell 3 belongs to this method.
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            // Same bootstrap and name as requiredMethodName, but a separate cell, so this site is
            // linked independently.
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String defaultSubtitle(int index, long key) {
      // Cell 4 belongs to this method. It uses the same name as requiredNoArgMethodName but links
      // its own site.
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }
}
