/*
 * Sends and clears titles on a Bukkit player, and fills an empty title or subtitle with a default
 * text taken from a table of encrypted strings. Those strings are Base64 data that a decrypts on
 * first use with a DESKeySpec key and caches in decrypted by index. Each lookup goes through one
 * of four accessors. An accessor links a MutableCallSite on demand through the bootstrap method c
 * and caches the site, or the linkage error, in the shared CallSiteLinkage cells. Class
 * initialization must finish first, because the static block sizes both arrays and fills
 * encrypted. The constructor also reflects on Player's title methods, so construction fails if
 * they are absent.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class TitleSender implements BotAction {
   public TitleSender() throws NoSuchMethodException {
      // getMethod throws NoSuchMethodException when Player has no five-argument (String, String,
      // int, int, int) method with the stored name, or no reset method with the stored name, so
      // construction fails on such an API.
      Objects.requireNonNull(Player.class.getMethod(sendTitleName(sendTitleIndex & sendTitleIndexMask, sendTitleKey), String.class, String.class, int.class, int.class, int.class));
      Objects.requireNonNull(Player.class.getMethod(resetTitleName(resetTitleIndex, resetTitleKey), new Class[resetTitleParamCount]));
   }

   @Override
   public void sendAction(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
      // title and subtitle must be non-null because isEmpty is called on both. If both are empty,
      // the current title is cleared. If only one is empty, a stored default replaces it and the
      // other is sent unchanged.
      if (title.isEmpty() && subtitle.isEmpty()) {
         this.clearAction(player);
      } else {
         if (title.isEmpty()) {
            title = titleText(defaultTitleIndex, defaultTitleKey);
         }

         if (subtitle.isEmpty()) {
            // Only the subtitle key is XORed with a mask before the lookup; the other keys are
            // passed as stored.
            subtitle = subtitleText(defaultSubtitleIndex, defaultSubtitleKey ^ defaultSubtitleKeyMask);
         }

         player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
      }

   }

   @Override
   public void clearAction(Player player) {
      player.resetTitle();
   }

   /**
    * The index and key fields are passed as pairs to the accessors. Each index selects an entry of
    * decrypted and encrypted, and each key feeds the key derivation in a.
    */
   private static int resetTitleParamCount;
   private static String[] decrypted;
   private static int defaultSubtitleIndex;
   private static int sendTitleIndexMask;
   private static long resetTitleKey;
   private static long defaultSubtitleKey;
   private static long sendTitleKey;
   private static long defaultTitleKey;
   private static int defaultTitleIndex;
   private static long defaultSubtitleKeyMask;
   /**
    * This declaration runs before the static block below, because it appears earlier in the
    * source.
    */
   private static int sendTitleIndex = (0 >>> 186 | 0 << ~186 + 1) & ~0;
   private static String[] encrypted;
   private static int resetTitleIndex;
   private static int decryptedCount;
   private static int encryptedCount;
   private static long keySeed;

   // Bootstrap for the string call sites; every site is linked to a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The static target is resolved by name and descriptor, and asType then adapts it to the
         // requested site type so invokeExact at the site matches. Any lookup or adaptation
         // failure is rethrown as RuntimeException with the site name and type appended, which is
         // the only use c makes of the name.
         return new MutableCallSite(lookup.findStatic(TitleSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderEight.unscramble("\u0425\u0447\u0449\u0429\u044d\u046c\u0464\u047a\u0466\u0435\u0473\u0469\u0477\u0471\u043a\u045f\u0481\u0480\u0478\u047e\u0478\u044d",  (byte)24, 68), TitleSender.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageDecoder6.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0480\u0483\u0482\u0483\u0488\u0481\u047b\u0490\u0104",  (byte)24, 65) + name + MessageDecoder6.decrypt("\u00e9",  (byte)24, 66) + type.toString(), e);
      }
   }

   static {
      // The static block sets every index, key and mask, then sizes decrypted and encrypted from
      // the counts. The arrays must exist before initStrings stores into encrypted, and the counts
      // must exceed every index the accessors pass.
      sendTitleIndexMask = -1 >>> 215 | -1 << -215;
      sendTitleKey = Long.reverse(-3301215087689900376L);
      resetTitleIndex = (128 >>> 7 | 128 << -7) & ~0;
      resetTitleKey = Long.reverse(-3301215087689900376L);
      resetTitleParamCount = (0 >>> 202 | 0 << ~202 + 1) & ~0;
      defaultTitleIndex = 262144 >>> 49 | 262144 << ~49 + 1;
      defaultTitleKey = Long.reverse(-3301215087689900376L);
      defaultSubtitleIndex = (12 >>> 226 | 12 << -226) & ~0;
      defaultSubtitleKey = Long.reverse(-2436523959234765144L);
      defaultSubtitleKeyMask = Long.reverse(864691128455135232L);
      decryptedCount = Integer.reverse(536870912);
      encryptedCount = Integer.reverse(536870912);
      decrypted = new String[decryptedCount];
      encrypted = new String[encryptedCount];
      initStrings();
   }

   /**
    * Fills encrypted with the Base64 ciphertexts that a later decrypts. Any failure, checked or
    * not, escapes through rethrow and aborts class initialization, after which the class cannot be
    * used.
    */
   private static void initStrings() {
      try {
         keySeed = 1547735043904763003L;
         long keyBits = keySeed ^ 0x5e5e8277cb4cdb45L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (11 + 58),
                 (byte) (9 + 74), (byte) (39 + 8), (byte) (53 + 14), 66, (byte) (39 + 28), (byte) (21 + 26),
                 (byte) (45 + 35), (byte) (68 + 7), 67, (byte) (55 + 28), (byte) (39 + 14), (byte) (65 + 15),
                 (byte) (71 + 26), (byte) (87 + 13), (byte) (23 + 77), (byte) (36 + 69), (byte) (36 + 74),
                 (byte) (30 + 73)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (12 + 56),
                 (byte) (32 + 37), 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Unpacks keyBits big-endian: byte i takes bits 63-8i down to 56-8i, so
         // 0x0102030405060708 gives the bytes 01 through 08.
         keyBytes[0] = (byte) (int) (keyBits >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         // Each round's case overwrites entries of encrypted, and rounds sets how many cases run,
         // starting from 0.
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encrypted[0] = HiddenTextDecoder.unmask("\u0578\u0571\u0586\u0573\u0578\u0595\u055c\u056c\u0560\u0591\u05a3\u055f\u05a1\u05a9\u059c\u058a\u057e\u058a\u0588\u057c\u058a\u05af\u0576\u0577",
                          (byte) 103, 70);
                  encrypted[1] = StringCipherZeta.decipher("\u0540\u0531\u0559\u0563\u0566\u055b\u0527\u0562\u053f\u0538\u0542\u052e\u0539\u0522\u0564\u0571\u0563\u053e\u0531\u0552\u0552\u0540\u053d\u053e",
                          (byte) 103, 67);
                  encrypted[2] = DecoderEleven.decode("\u0193\u01c5\u01bb\u01a7\u01b5\u01bb\u019e\u0183\u01bf\u0198\u01a0\u0195",
                          (byte) 103, 65);
                  encrypted[3] = StringDecoderSix.decrypt("\u0193\u01c5\u01bb\u01a7\u01b5\u01bb\u019e\u0183\u01bf\u0198\u01a0\u0195",
                          (byte) 103, 66);
                  break;
               case 1:
                  encrypted[0] = DecoderFive.decrypt("\u01a2\u019b\u01b0\u019d\u01a2\u01bf\u0186\u0196\u018a\u01bb\u01cb\u01c3\u019f\u01bf\u0192\u01a5\u018d\u01d8\u018e\u0195\u01bb\u01c9\u01a0\u01a1",
                          (byte) 103, 66);
                  encrypted[1] = DecoderThree.unscramble("\u0540\u0531\u0559\u0563\u0566\u055b\u0527\u0562\u053f\u0538\u0541\u0538\u0561\u0522\u0540\u055d\u0572\u052e\u056a\u054c\u0540\u0576\u053d\u053e",
                          (byte) 103, 68);
                  encrypted[2] = MessageDecoder7.reveal("\u0554\u058b\u059a\u0569\u0590\u057f\u055b\u0562\u057c\u05a2\u0582\u056b",
                          (byte) 103, 69);
                  encrypted[3] = StringCipherZeta.decrypt("\u0192\u018f\u01b5\u01c3\u01bd\u01a3\u019f\u0189\u019f\u01c9\u0187\u0195",
                          (byte) 103, 66);
                  break;
               case 2:
                  encrypted[0] = MessageDecoder6.decrypt("\u01b1\u01bd\u01c2\u019e\u01a4\u01a0\u019f\u0188\u01a2\u01c7\u018c\u01b9\u01bd\u01c3\u01b5\u01cd\u01b7\u01c8\u01c6\u01a8\u01ab\u01af\u01d5\u019d\u01dd\u01bc\u01d5\u01bb\u01df\u01cb\u019a\u01b0",
                          (byte) 103, 66);
                  break;
               case 4:
                  encrypted[0] = PackedStringDecoder.reveal("\u0598\u0558\u059a\u059d\u057c\u055d\u0572\u055f\u0574\u059d\u05a1\u05a5\u059d\u055f\u057c\u0580\u0594\u0596\u0586\u057b\u0581\u0579\u0576\u0577",
                          (byte) 103, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the Throwable unchanged, so a checked exception leaves initStrings
         // without being declared, and the JVM then wraps it in ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is XORed with two constants first, so the value a caller passes is not itself the
      // key material.
      long keyBits = key ^ 0x30L ^ 0x5e5e8277cb4cdb45L;
      // Each index is decrypted once and later calls return the cached string. A failed decryption
      // leaves the entry null, so the next call tries again.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (62 + 7), (byte) (35 + 48),
                    (byte) (46 + 1), (byte) (38 + 29), (byte) (23 + 43), (byte) (65 + 2), (byte) (5 + 42),
                    (byte) (28 + 52), (byte) (66 + 9), (byte) (50 + 17), (byte) (70 + 13), (byte) (16 + 37),
                    (byte) (43 + 37), (byte) (43 + 54), (byte) (85 + 15), (byte) (70 + 30), (byte) (46 + 59),
                    (byte) (65 + 45), 103}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (24 + 59)},
                    StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecryptor3.decrypt("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04fe\u0501\u0500\u0501\u0506\u04ff\u04f9\u050e",  (byte)87, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (keyBits >>> 56);
         for (int n = 1; n < 8; n++) {
            keyBytes[n] = (byte) (int) (keyBits << n * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded, decrypted and read as UTF-8 before it is cached.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   /**
    * T is inferred as an unchecked type at the call site, so the compiler accepts any Throwable.
    * The RuntimeException return type only lets callers write throw rethrow(...), since the method
    * never returns normally.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Resolves cell 0 to a call site on first use, then invokes its target with the index and key.
    * Cells 0 to 4 are each used by exactly one method of this class.
    */
   private static String sendTitleName(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            // The LinkageError is cached in the cell, so every later call rethrows the same error
            // instead of linking again.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type. That is why the result is cast to
         // String and the int and long parameters are passed unchanged; c already adapted the
         // target to this type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked or not, without wrapping it.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Looks up c once and caches the handle in cell 1. A reflective failure is converted to the
    * matching LinkageError so it can be cached and rethrown like the errors in the other cells.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
                    MethodHandles.lookup().findStatic(TitleSender.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      // (Lookup, String, MethodType)Object, the signature of c and the argument order site passes.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      // (int, long)String, the type of a and of every accessor's call site.
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Links and invokes the same way as sendTitleName, but uses cell 2.
    */
   private static String resetTitleName(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

   /**
    * Links and invokes the same way as sendTitleName, but uses cell 3.
    */
   private static String titleText(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

   /**
    * Links and invokes the same way as sendTitleName, but uses cell 4.
    */
   private static String subtitleText(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

   /**
    * Holds either one lazily created value or the LinkageError raised while creating it; cells has
    * one slot for each of the five users, indexed 0 to 4.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer fill a cell. A racing thread's result is
         // discarded and every caller gets the stored entry, so all threads share one call site or
         // one error.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached error is thrown on every call, so a failed link is never retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type) and checks that it returned a CallSite whose
       * target has exactly the requested type, arguments[2]. Errors pass through as thrown, and
       * any other failure becomes BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            // Requires a bootstrap whose first parameter is Lookup and that takes at least two
            // parameters. Its result is passed through an identity handle of the class in
            // arguments[2], and invoke casts or converts the result to that class.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError cause is reused as is. Otherwise the exception type selects
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         // IncompatibleClassChangeError is the fallback.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError) thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
