/*
 * Holds a plugin's name, version, lines and optional output path, and renders them in toString
 * with label strings decrypted on demand. The static initializer sizes two five-slot string tables
 * and fills the encrypted one with Base64 text. Each label method links a call site once through
 * the bootstrap method c, which points it at the decrypting method a. That method derives a DES
 * key from its long argument, decrypts the slot and caches the plaintext. Linkage cells store each
 * linked site or its failure, so later calls reuse it.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginInfo {
   private final String name;
   private final List<String> lines;
   private static int versionLabelIndex;
   /**
    * Cache of plaintext labels, indexed like encrypted; a null slot means that label has not been
    * decrypted yet.
    */
   private static String[] decrypted;
   private static long versionLabelKey;
   private final String version;
   /**
    * Reversing 0 gives 0, so the name label reads slot 0 of the string tables.
    */
   private static int nameLabelIndex = Integer.reverse(0);
   private static int endLabelIndex;
   /**
    * Base64 ciphertexts written by initStrings; slot i is decrypted into decrypted[i].
    */
   private static String[] encrypted;
   private static int decryptedCount;
   private static int encryptedCount;
   private static int pathLabelIndex;
   private static long pathLabelKey;
   /**
    * Set in initStrings and XORed there with the same constant a uses to build its key.
    */
   private static long keySeed;
   private static int linesLabelIndex;
   private static long nameLabelMask;
   /**
    * XORed with nameLabelMask in toString to form the key passed for the name label.
    */
   private static long nameLabelKey = Long.reverse(-8558850691171405404L);
   private static int versionLabelMask;
   private static long endLabelKey;
   @Nullable
   private final Path outputPath;
   private static long linesLabelKey;

   static {
      nameLabelMask = Long.reverse(-1873497444986126336L);
      // Integer.reverse moves bit 31 to bit 0, giving slot 1; the mask reversed from -1 stays -1,
      // so index & mask in toString still yields 1.
      versionLabelIndex = Integer.reverse(Integer.MIN_VALUE);
      versionLabelMask = Integer.reverse(-1);
      versionLabelKey = Long.reverse(8014395937552019876L);
      // A rotate written as two shifts: Java masks 249 to 25 and -249 to 7, so 1<<26 gives 2 from
      // the right shift and 0 from the overflowing left shift, yielding slot 2.
      linesLabelIndex = (67108864 >>> 249 | 67108864 << -249) & ~0;
      linesLabelKey = Long.reverse(8014395937552019876L);
      // Same rotate pattern: 12288 is 3<<12, the right shift by 12 gives 3 and the left shift by
      // -12 (masked to 20) overflows to 0, so slot 3.
      pathLabelIndex = (12288 >>> 12 | 12288 << ~12 + 1) & ~0;
      pathLabelKey = Long.reverse(8014395937552019876L);
      // Reversing 1<<29 gives 1<<2, so the end label reads slot 4.
      endLabelIndex = Integer.reverse(536870912);
      endLabelKey = Long.reverse(8014395937552019876L);
      // -1610612736 has bits 31 and 29 set; reversed they become bits 0 and 2, so both tables get
      // 5 slots, one per label.
      decryptedCount = Integer.reverse(-1610612736);
      encryptedCount = Integer.reverse(-1610612736);
      decrypted = new String[decryptedCount];
      encrypted = new String[encryptedCount];
      // Must follow the array allocation above, since initStrings writes into encrypted.
      initStrings();
   }

   public List<String> getLines() {
      return this.lines;
   }

   public String getVersion() {
      return this.version;
   }

   @Nullable
   public Path getOutputPath() {
      return this.outputPath;
   }

   // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The result is used only on a cache miss; once a slot is decrypted, later calls return it
      // whatever key they pass.
      long derivedKey = key ^ 0x67L ^ 0x39106971c1cfa486L;
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Both algorithm names are assembled from byte sums at run time; any lookup failure is
            // wrapped in a RuntimeException with a decoded message.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (47 + 22),
                  (byte) (44 + 39), (byte) (29 + 18), (byte) (66 + 1), (byte) (27 + 39), (byte) (3 + 64),
                  (byte) (13 + 34), (byte) (15 + 65), (byte) (49 + 26), (byte) (15 + 52), (byte) (55 + 28),
                  (byte) (11 + 42), (byte) (25 + 55), (byte) (54 + 43), (byte) (30 + 70), (byte) (18 + 82),
                  (byte) (88 + 17), 110, (byte) (89 + 14)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (16 + 53), (byte) (71 + 12)},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(TextDecoder.decode("\u04a8\u04b5\u04b4\u0477\u04b7\u04b3\u04ae\u04b7\u04c2\u04b1\u047e\u04b1\u04bf\u04c6\u04bc\u04b6\u04c4\u04ca\u0486\u0814\u07ec\u0816\u081c\u0804\u081d\u0814\u081c\u0819\u0827\u0828\u0815\u080d\u0800\u07f9",
                  (byte) 48, 68));
         }
         // Splits the long into eight bytes, most significant first: byte 0 is bits 63 to 56, and
         // for shift 1 the left shift by 8 then unsigned shift by 56 isolates bits 55 to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);
         for (int shift = 1; shift < 8; shift++) {
            keyBytes[shift] = (byte) (int) (derivedKey << shift * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV has eight bytes, matching the DES block size.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The ciphertext is Base64-decoded, decrypted and read as UTF-8; a padding failure
         // propagates as the declared BadPaddingException.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }
      return decrypted[index];
   }

   // Bootstrap method: links a call site to the string decryption method
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Resolves a static method of this class whose name and descriptor come from encoded data,
      // adapts it with asType to the requested type, and wraps it in a MutableCallSite; asType
      // fails if the types cannot be converted.
      try {
         return new MutableCallSite(lookup.findStatic(PluginInfo.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(TextDecoder.reveal("\u00f9\u011b\u011d\u00fd\u0121\u0140\u0138\u014e\u013a\u0109\u0147\u013d\u014b\u0145\u010e\u0133\u0155\u0154\u014c\u0152\u014c\u0121",
               (byte) 41, 65), PluginInfo.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message names the
         // requested site name and type, with the original as cause.
         throw new RuntimeException(StringDecoder.unmask("\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u07ff\u07d7\u0801\u0807\u07ef\u0808\u07ff\u0807\u0804\u0812\u0813\u0800\u07f8\u07eb\u07e4\u048c",
               (byte) 41, 67) + name + LiteralDecoder.expand("\u051f", (byte) 41, 69) + type.toString(),
               e);
      }
   }

   public String getName() {
      return this.name;
   }

   /**
    * Stores the arguments as given; the list reference is kept rather than copied, so later
    * changes to it show in getLines and toString.
    */
   public PluginInfo(String name, String version, List<String> lines, @Nullable Path outputPath) {
      this.name = name;
      this.version = version;
      this.lines = lines;
      this.outputPath = outputPath;
   }

   private static void initStrings() {
      try {
         // keySeed is XORed with the constant a also uses, and the result is split into DES key
         // bytes below.
         keySeed = 2705811001761799313L;
         long key = keySeed ^ 0x39106971c1cfa486L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (2 + 67),
               (byte) (70 + 13), (byte) (7 + 40), (byte) (43 + 24), (byte) (48 + 18), (byte) (2 + 65),
               (byte) (10 + 37), (byte) (38 + 42), 75, (byte) (49 + 18), (byte) (10 + 73), (byte) (20 + 33),
               (byte) (73 + 7), 97, (byte) (34 + 66), (byte) (80 + 20), (byte) (72 + 33), (byte) (99 + 11),
               (byte) (46 + 57)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (63 + 5), 69, 83},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int shift = 1; shift < 8; shift++) {
            keyBytes[shift] = (byte) (int) (key << shift * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count set to 1, round 0 selects case 0, which fills slots 0 to 4 read later by a,
         // each from its own decoder call.
         int count = 1;
         for (int round = 0; round < count; round++) {
            switch (round) {
               case 0:
                  encrypted[0] = MessageDecoder.decode("\u04e5\u04cc\u04e8\u04e8\u04e4\u04c8\u04eb\u04ec\u04c3\u04c5\u04cf\u04c7\u04c3\u04f0\u04ca\u04d2\u04e9\u04f1\u04f2\u04fa\u04cd\u04dd\u0500\u04e2\u04dd\u0501\u04d9\u04bb\u04dd\u04e9\u0509\u04de\u04f8\u050c\u04ee\u04da\u0508\u0512\u0513\u04f6\u0516\u04c9\u04e0\u04dd",
                        (byte) 64, 68);
                  encrypted[1] = StringDecoder.restore("\u0565\u052f\u0569\u0558\u0563\u0542\u057b\u0536\u0552\u0558\u0550\u054e\u0580\u056c\u057a\u0541\u055c\u055a\u0557\u0576\u0543\u0588\u054f\u0550",
                        (byte) 64, 70);
                  encrypted[2] = SymbolDecoder.decode("\u04a4\u04c8\u04eb\u04e6\u04c0\u04c2\u04cd\u04cc\u04d0\u04ee\u04cf\u04d5\u04b6\u04d3\u04c5\u04f0\u04db\u04fd\u04fa\u04c0\u04f1\u04f1\u04c8\u04c9",
                        (byte) 64, 68);
                  encrypted[3] = TokenDecoder.expand("\u053d\u056a\u0545\u0548\u0574\u054a\u0536\u0532\u056e\u0559\u054b\u0544",
                        (byte) 64, 69);
                  encrypted[4] = TextDecoder.unmask("\u04ce\u04de\u04a9\u04cb\u04da\u04c1\u04c7\u04c9\u04ae\u04f8\u04b3\u04bd",
                        (byte) 64, 67);
                  break;
               case 1:
                  encrypted[0] = PhraseDecoder.expand("\u056c\u0553\u056f\u056f\u056b\u054f\u0572\u0573\u054a\u054c\u0556\u054e\u054a\u0577\u0551\u0559\u0570\u0578\u0579\u0581\u0554\u0564\u0587\u0569\u0564\u0588\u0560\u0542\u0564\u0570\u0590\u0565\u0553\u0591\u058a\u0583\u0557\u0556\u0565\u0575\u0590\u0554\u0595\u0564",
                        (byte) 64, 69);
                  encrypted[1] = LabelDecoder.expand("\u0565\u052f\u0569\u0558\u0563\u0542\u057b\u0536\u0552\u0558\u054f\u056d\u0556\u053e\u0550\u0565\u057b\u057e\u0561\u0548\u055b\u0578\u054f\u0550",
                        (byte) 64, 69);
                  encrypted[2] = WordDecoder.expand("\u052b\u054f\u0572\u056d\u0547\u0549\u0554\u0553\u0557\u0575\u0553\u054b\u056c\u056f\u0542\u0570\u0566\u0575\u055b\u0560\u0565\u0578\u054f\u0550",
                        (byte) 64, 69);
                  encrypted[3] = CharDecoder.expand("\u055e\u056d\u0565\u0542\u0546\u0542\u054a\u055c\u054f\u0530\u0550\u055d\u0538\u0553\u0584\u0550\u053b\u053e\u055b\u055f\u0576\u0552\u054f\u0550",
                        (byte) 64, 69);
                  encrypted[4] = ValueDecoder.decode("\u04ab\u04c4\u04a9\u04e8\u04c1\u04c2\u04e6\u04c4\u04c4\u04af\u04f2\u04bd",
                        (byte) 64, 68);
                  break;
               case 2:
                  encrypted[0] = EntryDecoder.restore("\u054e\u053e\u054d\u0567\u0563\u054b\u057a\u055c\u0568\u057c\u056f\u056a\u055c\u055b\u0557\u057c\u0565\u0574\u0543\u0544\u057b\u0578\u054f\u0550",
                        (byte) 64, 70);
                  break;
               case 4:
                  encrypted[0] = EntryDecoder.decode("\u04ba\u04c4\u04e3\u04d9\u04cc\u04d2\u04c6\u04ed\u04d0\u04c0\u04af\u04bd",
                        (byte) 64, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure unchanged, checked ones included; a non-Error throwable escaping
         // static initialization is wrapped by the JVM in ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public String toString() {
      // Label text and field values alternate: name uses slot 0 with key nameLabelKey ^
      // nameLabelMask, version slot 1, lines slot 2, path slot 3 and end slot 4; a null path is
      // appended as "null".
      return nameLabel(nameLabelIndex, nameLabelKey ^ nameLabelMask)
         + this.getName()
         + versionLabel(versionLabelIndex & versionLabelMask, versionLabelKey)
         + this.getVersion()
         + linesLabel(linesLabelIndex, linesLabelKey)
         + this.getLines()
         + pathLabel(pathLabelIndex, pathLabelKey)
         + this.getOutputPath()
         + endLabel(endLabelIndex, endLabelKey);
   }

   /**
    * The unchecked cast to a type variable lets a checked Throwable escape without a throws
    * clause; the RuntimeException return type only lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 caches this label's call site; on first use the bootstrap handle from cell 1 builds a
    * site for a one-character name and the (int, long) String type.
    */
   private static String nameLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A LinkageError during linking is stored in the cell too, so every later call
            // rethrows that same error instead of retrying.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) String signature, which the cast and argument
         // types supply; site has already checked the target's type against decoderType.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target throws, including the decrypting method's checked
         // exceptions, without wrapping.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method c, shared by all five label sites.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(PluginInfo.class, "c", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // failure turns a reflective lookup exception into the matching LinkageError, which is
            // then cached like any other linking failure.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Signature of c, (Lookup, String, MethodType) returning Object, matching the three arguments
    * site passes.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Signature shared by every label call site and the decrypting method: (int, long) returning
    * String.
    */
   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as nameLabel, using cell 2 and its own site name.
    */
   private static String versionLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 3.
    */
   private static String linesLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 4.
    */
   private static String pathLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 5; cell numbers run one past string slots here because cell 1 holds
    * the bootstrap handle.
    */
   private static String endLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decoderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and method handles, one cell per site
   private static final class Linkage {
      /**
       * Six cells: 0 and 2 to 5 hold label call sites, 1 holds the bootstrap handle; null means
       * not yet linked.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      /**
       * Callers here store either a value with a null error or a null value with an error.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first entry stored in a cell; a thread that loses the race
       * drops its own and returns the winner's, so all callers share one result.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows a cached linking failure on every call; otherwise returns the stored site or
       * handle.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs the bootstrap with (lookup, name, type), then requires a CallSite whose target type
       * equals that type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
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

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup, invokes it, and
       * passes the result through an identity handle for the class in arguments[2], which converts
       * it to that type.
       */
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
       * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException become their Error counterparts, and
       * anything else IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // The cause is the original's cause when present, else the original itself, so the
         // underlying reason stays in the chain.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as sneakyThrow, used by the label methods to propagate target
       * failures.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
