/*
 * Sends and clears titles on a Bukkit Player, putting stored text in place of an empty title or
 * subtitle. That text, and the names of two Player methods the constructor checks for, are kept as
 * Base64 DES ciphertext, which a() decrypts on first request and caches. Every lookup goes through
 * a lazily linked call site. The helper methods fetch the bootstrap handle for c, which binds a
 * MutableCallSite to the decrypting method, and CallSiteLinker keeps each site or linkage error in
 * a fixed cell. The static initializer must fill the ciphertext table before any lookup runs.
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

/**
 * An instance exists only if the constructor's method checks pass; the title operations themselves
 * use the plain Player API.
 */
public class TitleSender implements EnvironmentChecker {
   /**
    * The NAME, NO_ARG, TITLE and SUBTITLE constants are index and key arguments for the decrypting
    * lookups. The PARAMETER constants are slots in the reflected parameter array. All of them are
    * computed with bit operations at class initialization.
    */
   private static final int NAME_INDEX = (0 >>> 88 | 0 << ~88 + 1) & ~0;
   private static final long NAME_KEY = Long.reverse(7554780025222973290L);
   private static final int NAME_MASK = Integer.reverse(-1);
   private static final int PARAMETER_COUNT = Integer.reverse(-1610612736);
   private static final int FIRST_PARAMETER = Integer.reverse(0);
   private static final int SECOND_PARAMETER = Integer.reverse(-2147483648);
   private static final int THIRD_PARAMETER = Integer.reverse(1073741824);
   private static final int FOURTH_PARAMETER = 196608 >>> 112 | 196608 << ~112 + 1;
   private static final int FIFTH_PARAMETER = Integer.reverse(536870912);
   private static final int NO_ARG_NAME_INDEX = Integer.reverse(-2147483648);
   private static final long NO_ARG_KEY_PART = Long.reverse(-3253859080466217110L);
   private static final long NO_ARG_KEY_MASK = Long.reverse(-5044031582654955520L);
   private static final int NO_PARAMETERS = 0 >>> 2 | 0 << ~2 + 1;
   private static final int TITLE_INDEX = Integer.reverse(1073741824);
   private static final int TITLE_MASK = Integer.reverse(-1);
   private static final long TITLE_KEY = Long.reverse(7554780025222973290L);
   private static final int SUBTITLE_INDEX = 100663296 >>> 25 | 100663296 << ~25 + 1;
   private static final long SUBTITLE_KEY = Long.reverse(7554780025222973290L);
   /**
    * Seed for the key that loadEncryptedStrings builds after an XOR with a second constant.
    */
   private static final long KEY_SEED = 6260995206739389259L;
   /**
    * Both arrays use the same size expression, so any index that is valid for encrypted is also
    * valid for decrypted.
    */
   private static final int CACHE_SIZE = Integer.reverse(536870912);
   private static final int DATA_SIZE = Integer.reverse(536870912);
   /**
    * Plaintext cache per index; a null slot means that entry has not been decrypted yet.
    */
   private static String[] decrypted = new String[CACHE_SIZE];
   /**
    * Base64 ciphertext per index, written by loadEncryptedStrings and read by a().
    */
   private static String[] encrypted = new String[DATA_SIZE];

   static {
      // Runs at class initialization, so the ciphertext is in place before any fallback or name
      // lookup can reach a().
      loadEncryptedStrings();
   }

   @Override
   public void clearTitle(Player player) {
      player.resetTitle();
   }

   // Bootstrap for the string call sites: links each one to the static method a.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target's method type is parsed from a decoded descriptor using this class's loader.
         // It is then adapted with asType to the requested site type, which siteType fixes as
         // (int, long) to String.
         return new MutableCallSite(lookup.findStatic(TitleSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.decode("\u0131\u0153\u0155\u0135\u0159\u0178\u0170\u0186\u0172\u0141\u017f\u0175\u0183\u017d\u0146\u016b\u018d\u018c\u0184\u018a\u0184\u0159", (byte)69, 66), TitleSender.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any failure in the lookup or the parse is wrapped, with the site name and type put into
         // the message; name has no other use here.
         throw new RuntimeException(
            StringDecoderD2.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u0855\u0858\u0857\u0858\u085d\u0856\u0850\u0865\u04d9", (byte)69, 67)
               + name
               + StringDecoderI.decode("\u0143", (byte)69, 65)
               + type.toString(),
            e
         );
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two fixed constants, and the cipher key comes from the
      // result, so changing either constant changes the key used for every stored entry.
      long derivedKey = key ^ 0x5dL ^ 0x55b979e9d7afd224L;
      // Decryption happens only on the first request for an index. Later calls return the cached
      // string and ignore key entirely.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(25 + 43),
                     (byte)(7 + 62),
                     (byte)(50 + 33),
                     (byte)(43 + 4),
                     (byte)(56 + 11),
                     (byte)(56 + 10),
                     (byte)(13 + 54),
                     (byte)(20 + 27),
                     (byte)(5 + 75),
                     (byte)(50 + 25),
                     67,
                     83,
                     (byte)(18 + 35),
                     (byte)(25 + 55),
                     (byte)(23 + 74),
                     (byte)(85 + 15),
                     (byte)(56 + 44),
                     (byte)(79 + 26),
                     (byte)(40 + 70),
                     (byte)(21 + 82)
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(19 + 49), 69, (byte)(64 + 19)}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Missing cipher or key factory support is reported as an unchecked exception.
            throw new RuntimeException(
               StringDecoder9.decode("\u0132\u013f\u013e\u0101\u0141\u013d\u0138\u0141\u014c\u013b\u0108\u013b\u0149\u0150\u0146\u0140\u014e\u0154\u0110\u04a0\u04a3\u04a2\u04a3\u04a8\u04a1\u049b\u04b0", (byte)40, 66)
            );
         }

         // Splits the 64-bit derived key into eight bytes, most significant first. For
         // 0x0102030405060708 the array becomes 01, 02 and so on up to 08, because shifting left
         // by i*8 and then unsigned right by 56 isolates the i-th byte from the top.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(derivedKey >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(derivedKey << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The key goes through DESKeySpec and the key factory, and
         // the IV is passed explicitly.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted and read as UTF-8, and only a successful result
         // is cached; a null entry in encrypted fails here before anything is stored.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   @Override
   public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
      // Two empty strings clear the title instead of sending one; a null title or subtitle throws
      // NullPointerException at isEmpty.
      if (title.isEmpty() && subtitle.isEmpty()) {
         this.clearTitle(player);
      } else {
         // Only the empty side is replaced with stored text, so a call that gives just a subtitle
         // still shows a title.
         if (title.isEmpty()) {
            title = fallbackTitle(TITLE_INDEX & TITLE_MASK, TITLE_KEY);
         }

         if (subtitle.isEmpty()) {
            subtitle = fallbackSubtitle(SUBTITLE_INDEX, SUBTITLE_KEY);
         }

         // The fade-in, stay and fade-out values pass through to Bukkit unchanged.
         player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
      }
   }

   /**
    * Looks up two public Player methods whose names are stored encrypted: one with the parameter
    * array built below, and one taking no arguments. A missing method makes construction throw
    * NoSuchMethodException, and the returned Method objects are discarded.
    */
   public TitleSender() throws NoSuchMethodException {
      Class playerClass = Player.class;
      String methodName = requiredMethodName(NAME_INDEX & NAME_MASK, NAME_KEY);
      // Each type goes to the slot its constant gives, so reordering the constants changes the
      // signature being looked up.
      Class[] parameterTypes = new Class[PARAMETER_COUNT];
      parameterTypes[FIRST_PARAMETER] = String.class;
      parameterTypes[SECOND_PARAMETER] = String.class;
      parameterTypes[THIRD_PARAMETER] = int.class;
      parameterTypes[FOURTH_PARAMETER] = int.class;
      parameterTypes[FIFTH_PARAMETER] = int.class;
      playerClass.getMethod(methodName, parameterTypes);
      // The second check passes its key as the XOR of two constants rather than a single value.
      Player.class.getMethod(requiredNoArgMethodName(NO_ARG_NAME_INDEX, NO_ARG_KEY_PART ^ NO_ARG_KEY_MASK), new Class[NO_PARAMETERS]);
   }

   /**
    * Builds the ciphertext table that a() reads later. Any failure, checked or not, is rethrown
    * unchanged through sneakyThrow, so TitleSender fails to initialize.
    */
   private static void loadEncryptedStrings() {
      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(7 + 61), (byte)(37 + 32), (byte)(26 + 57), (byte)(25 + 22), (byte)(31 + 36), (byte)(31 + 35), (byte)(49 + 18), (byte)(41 + 6), 80, (byte)(52 + 23), (byte)(57 + 10), (byte)(14 + 69), (byte)(4 + 49), (byte)(61 + 19), (byte)(75 + 22), 100, (byte)(67 + 33), (byte)(87 + 18), (byte)(103 + 7), (byte)(44 + 59)}, StandardCharsets.UTF_8));
         long key = KEY_SEED ^ 0x55b979e9d7afd224L;

         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(35 + 34), 83}, StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // Only the iteration with part 0 runs, and it fills indexes 0 to 3 of encrypted, each
         // from a decoder helper call.
         for (int part = 0; part < 1; part++) {
            switch (part) {
               case 0:
                  encrypted[0] = StringDecoderI2.decode("\u01d0\u01d2\u01af\u01b0\u0190\u01a5\u0194\u01b1\u018a\u018f\u01a4\u01b5\u01d0\u0198\u0198\u01dc\u01b3\u0199\u019a\u01ae\u01b9\u01d3\u01aa\u01ab", (byte)108, 65);
                  encrypted[1] = StringDecoderF.decode("\u054e\u052d\u052b\u052b\u0541\u056d\u0533\u054b\u0571\u0577\u056b\u0548\u0549\u0572\u0553\u0575\u0556\u0550\u053c\u0573\u0540\u0575\u054c\u054d", (byte)108, 67);
                  encrypted[2] = ErrorMessages.decode("\u01ac\u01c9\u019d\u01a3\u01c8\u01aa\u01cc\u01c0\u01d6\u01d3\u0191\u019f", (byte)108, 66);
                  encrypted[3] = StringDecoderE.decode("\u054e\u056b\u053f\u0545\u056a\u054c\u056e\u0562\u0578\u0575\u0533\u0541", (byte)108, 67);
                  break;
               case 1:
                  encrypted[0] = StringDecoderB.decode("\u0572\u0574\u0551\u0552\u0532\u0547\u0536\u0553\u052c\u0531\u0547\u053b\u0568\u0539\u0580\u0578\u0581\u054d\u053e\u053b\u055d\u0575\u054c\u054d", (byte)108, 68);
                  encrypted[1] = ReflectionUtil.decode("\u01ac\u018b\u0189\u0189\u019f\u01cb\u0191\u01a9\u01cf\u01d5\u01c8\u01b1\u01a9\u01db\u019a\u019a\u01d1\u01dc\u01c0\u01bb\u01cc\u01d3\u01aa\u01ab", (byte)108, 65);
                  encrypted[2] = StringDecoderH.unscramble("\u019d\u01a6\u01ac\u01b3\u01c5\u01b6\u01c3\u01ac\u01c2\u01a5\u0195\u019f", (byte)108, 65);
                  encrypted[3] = DescriptorTexts.decode("\u054e\u0529\u0569\u056b\u056b\u0570\u052a\u0541\u0556\u0533\u0537\u0541", (byte)108, 68);
                  break;
               case 2:
                  encrypted[0] = StringDecryptorF.decode("\u056d\u0576\u056c\u0570\u05a4\u0595\u0599\u0576\u0588\u057e\u0599\u0570", (byte)108, 69);
                  break;
               case 4:
                  encrypted[0] = CipherStringDecoderE.decode("\u018b\u01a4\u01bf\u019b\u01d1\u01ca\u01c5\u01c7\u01c5\u01da\u01d3\u01cd\u0197\u0199\u01d5\u01cb\u019f\u0197\u019f\u01c0\u01b8\u01d3\u01aa\u01ab", (byte)108, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The cast to the inferred type parameter lets a checked Throwable leave a method that declares
    * none. The RuntimeException return type only lets callers write throw at the call.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links the site in cell 0 on first use, then invokes its target with the index and key. A
    * linkage failure is stored in the cell, so every later call rethrows the same error.
    */
   private static String fallbackTitle(int index, long key) {
      CallSiteLinker linked;
      if ((linked = CallSiteLinker.cells.get(0)) == null) {
         try {
            // The bootstrap receives a lookup, a site name and the (int, long) to String type, in
            // the same order the JVM passes them to an invokedynamic bootstrap.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which is why the arguments
         // stay int and long and the result is cast straight to String.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Anything the target throws, including the checked cryptographic exceptions of a(),
         // escapes unwrapped through pass.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to c rather than a call site, and each of the other cells goes
    * through here when it is first linked.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked;
      if ((linked = CallSiteLinker.cells.get(1)) == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TitleSender.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are turned into the matching LinkageError, so the cell can
            // store them like any other linkage failure.
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType) to Object, which matches the signature of c.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every site shares this type, and CallSiteLinker.site rejects a site whose target type differs
    * from it.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as fallbackTitle, using cell 2.
    */
   private static String fallbackSubtitle(int index, long key) {
      CallSiteLinker linked;
      if ((linked = CallSiteLinker.cells.get(2)) == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Same scheme using cell 3; the constructor calls it for the first method name.
    */
   private static String requiredMethodName(int index, long key) {
      CallSiteLinker linked;
      if ((linked = CallSiteLinker.cells.get(3)) == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Same scheme using cell 4, for the name of the no-argument method.
    */
   private static String requiredNoArgMethodName(int index, long key) {
      CallSiteLinker linked;
      if ((linked = CallSiteLinker.cells.get(4)) == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Lazily links the call sites and remembers linkage failures per cell.
   private static final class CallSiteLinker {
      /**
       * One cell per lookup helper, indexes 0 to 4. A null cell means linking has not been
       * attempted, and once set a cell is never replaced.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      /**
       * get returns value only when error is null, so a stored error hides any value.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result if two threads link the same cell at once. The
         // losing thread gets the winner's entry from the read that follows, so all callers share
         // one result.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored failure is thrown again on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Arguments arrive as lookup, name and type, so arguments[2] is the expected site type
            // checked below.
            Object made = bootstrap.invokeWithArguments(arguments);
            // The result must be a CallSite whose target type equals the requested type, or
            // linking fails.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      /**
       * Maps a reflective failure to the LinkageError the JVM raises for the same case; a cause
       * that is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // The default is IncompatibleClassChangeError, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for the matching exception. For example, a
            // NoSuchMethodException from findStatic becomes a NoSuchMethodError with the same
            // message.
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

            // The cause becomes the original exception's cause when there is one, and otherwise
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Rethrows any throwable unchanged, using the same unchecked cast as sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
