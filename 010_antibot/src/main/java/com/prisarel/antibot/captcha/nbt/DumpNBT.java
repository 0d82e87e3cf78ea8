/*
 * Reads a gzip-compressed NBT file named by the first command-line argument, parses one named tag
 * and prints it as SNBT. With no argument, it prints two messages to standard error instead. Those
 * messages come from a table of Base64 ciphertexts that clinit fills during class initialization.
 * a() decrypts an entry on request and caches the plaintext. Each message is reached through a
 * call site that the bootstrap method c creates on first use, and Linkage keeps that site so later
 * calls reuse it. The static initializer has to size both arrays before clinit writes into them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.ArrayDecoder;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder15;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
   /**
    * Base64 ciphertexts filled by clinit; a() reads the entry at the index it is given.
    */
   private static String[] encryptedStrings;
   private static long keySeed;
   /**
    * Index into args of the NBT file path.
    */
   private static int fileArgIndex = 0 >>> 106 | 0 << ~106 + 1;
   /**
    * main XORs each message key with its mask to form the key argument passed to a().
    */
   private static long firstMessageMask;
   private static long secondMessageMask;
   private static long firstMessageKey;
   private static long secondMessageKey;
   private static int firstMessageIndex = (0 >>> 180 | 0 << ~180 + 1) & ~0;
   /**
    * Plaintext cache indexed like encryptedStrings; a null entry means that index has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int cacheSize;
   private static int encryptedCount;
   private static int secondMessageIndex;

   static {
      // The keys and masks are stored bit-reversed and restored here with Long.reverse.
      firstMessageKey = Long.reverse(3309575105169119443L);
      firstMessageMask = Long.reverse(-6773413839565225984L);
      secondMessageIndex = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
      secondMessageKey = Long.reverse(3309575105169119443L);
      secondMessageMask = Long.reverse(-6773413839565225984L);
      cacheSize = 67108864 >>> 25 | 67108864 << ~25 + 1;
      encryptedCount = (16 >>> 99 | 16 << ~99 + 1) & ~0;
      // Both arrays are allocated before clinit runs, since clinit stores into encryptedStrings.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      clinit();
   }

   // Decrypts and caches the string at the given index; bound by name from the bootstrap method c.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two constants; the eight bytes of the result become the cipher
      // key.
      long derivedKey = key ^ 0x45L ^ 0x941a690fe4742f29L;
      // Decryption happens only on the first request for an index; later calls return the cached
      // string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (48 + 20), 69, (byte) (8 + 75),
                  (byte) (16 + 31), (byte) (22 + 45), (byte) (65 + 1), (byte) (45 + 22), (byte) (5 + 42),
                  (byte) (34 + 46), (byte) (58 + 17), (byte) (38 + 29), (byte) (39 + 44), (byte) (38 + 15),
                  (byte) (68 + 12), 97, (byte) (24 + 76), (byte) (73 + 27), (byte) (12 + 93), (byte) (45 + 65),
                  (byte) (51 + 52)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (21 + 47), 69, (byte) (66 + 17)},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or the key factory is rethrown unchecked.
            throw new RuntimeException(StringDecoder15.D("\u051a\u0527\u0526\u04e9\u0529\u0525\u0520\u0529\u0534\u0523\u04f0\u0523\u0531\u0538\u052e\u0528\u0536\u053c\u04f8\u052d\u052c\u053c\u0541\u0531\u0537\u0531\u0500\u0540\u0535\u0548\u0504\u051a\u054c\u0545\u0549\u0528\u051d\u0530",
                  (byte) 86, 68));
         }

         // Splits derivedKey into bytes, most significant first. Shifting left by pos*8 and then
         // unsigned right by 56 isolates byte pos, so pos 1 drops the top byte and keeps the next
         // one.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);

         for (int pos = 1; pos < 8; pos++) {
            keyBytes[pos] = (byte) (int) (derivedKey << pos * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, keyed by the eight bytes above.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The ciphertext is Base64-decoded before decryption, and the plaintext bytes are read as
         // UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public static void main(String[] args) throws IOException {
      // A path argument selects the dump; without one, the two messages are printed instead.
      if (args.length > 0) {
         FileInputStream stream = new FileInputStream(args[fileArgIndex]);
         Throwable e = null;

         // Each nested try/finally closes its own stream, innermost first. If the body already
         // threw, a failure while closing is attached to that exception as suppressed instead of
         // replacing it.
         try {
            GZIPInputStream gzipStream = new GZIPInputStream(stream);
            Throwable e1 = null;

            try {
               DataInputStream dataStream = new DataInputStream(gzipStream);
               Throwable e2 = null;

               try {
                  // Reads a single named tag from the decompressed data and prints its SNBT text.
                  Tag tag = NamedTag.read(dataStream);
                  System.out.println(tag.toSnbt());
               } catch (Throwable e3) {
                  e2 = e3;
                  throw e3;
               } finally {
                  if (dataStream != null) {
                     if (e2 != null) {
                        try {
                           dataStream.close();
                        } catch (Throwable e3) {
                           e2.addSuppressed(e3);
                        }
                     } else {
                        dataStream.close();
                     }
                  }

               }
            } catch (Throwable e2) {
               e1 = e2;
               throw e2;
            } finally {
               if (gzipStream != null) {
                  if (e1 != null) {
                     try {
                        gzipStream.close();
                     } catch (Throwable e2) {
                        e1.addSuppressed(e2);
                     }
                  } else {
                     gzipStream.close();
                  }
               }

            }
         } catch (Throwable e1) {
            e = e1;
            throw e1;
         } finally {
            if (stream != null) {
               if (e != null) {
                  try {
                     stream.close();
                  } catch (Throwable e1) {
                     e.addSuppressed(e1);
                  }
               } else {
                  stream.close();
               }
            }

         }
      } else {
         // Each message goes through its own lazily linked call site, keyed by the stored key XOR
         // its mask.
         System.err.println(decryptClassConstant(firstMessageIndex, firstMessageKey ^ firstMessageMask));
         System.err.println(decryptStaticString(secondMessageIndex, secondMessageKey ^ secondMessageMask));
      }

   }

   /**
    * Builds a cipher from keySeed and stores the encoded literals into encryptedStrings; any
    * failure escapes class initialization unchecked through rethrow.
    */
   private static void clinit() {
      try {
         keySeed = -3811407924859783244L;
         // Same key mixing as in a(), minus the 0x45 term, which here is already folded into
         // keySeed.
         long derivedKey = keySeed ^ 0x941a690fe4742f29L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), (byte) (8 + 61),
               (byte) (60 + 23), (byte) (26 + 21), (byte) (59 + 8), (byte) (59 + 7), (byte) (9 + 58),
               (byte) (43 + 4), (byte) (64 + 16), 75, 67, (byte) (56 + 27), (byte) (18 + 35), (byte) (71 + 9),
               (byte) (69 + 28), (byte) (94 + 6), (byte) (3 + 97), (byte) (75 + 30), (byte) (35 + 75),
               (byte) (93 + 10)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (24 + 44), 69, 83},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);

         for (int pos = 1; pos < 8; pos++) {
            keyBytes[pos] = (byte) (int) (derivedKey << pos * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1, the loop visits only index 0, so only case 0 runs and fills slots 0
         // and 1.
         int count = 1;

         for (int index = 0; index < count; index++) {
            switch (index) {
            case 0:
               encryptedStrings[0] = StringDecoder04.B("\u00f0\u0131\u012e\u0106\u00ee\u0115\u0113\u012c\u011a\u0140\u00fc\u0101\u0124\u0112\u013f\u0125\u0118\u014a\u011c\u0107\u0144\u013d\u0144\u014d\u014b\u014d\u0149\u014a\u010b\u0154\u014d\u0140\u014d\u0125\u0158\u0135\u011b\u014d\u012d\u012d\u012d\u014e\u0142\u0127",
                     (byte) 32, 66);
               encryptedStrings[1] = StringDecoder07.E("\u050c\u052a\u0514\u0517\u0549\u0516\u0529\u052c\u0558\u0546\u0555\u055d\u0536\u055f\u0519\u0539\u0536\u055b\u0565\u0560\u0543\u055b\u0547\u0569\u054a\u0526\u0527\u056d\u0570\u0552\u0562\u0552\u0546\u0561\u0560\u0556\u056b\u0536\u056b\u0577\u0559\u056c\u0537\u0536\u0572\u0561\u053d\u057e\u0544\u0542\u053d\u0574\u0545\u0562\u054f\u0550",
                     (byte) 32, 69);
               break;
            case 1:
               encryptedStrings[0] = MethodDescriptorDecoder.D("\u0446\u0487\u0484\u045c\u0444\u046b\u0469\u0482\u0470\u0496\u0452\u0457\u047a\u0468\u0495\u047b\u046e\u04a0\u0472\u045d\u049a\u0493\u049a\u04a3\u04a1\u04a3\u049f\u04a0\u0461\u04aa\u04a3\u0496\u0488\u04ab\u046c\u04ab\u047b\u0482\u046c\u046d\u0491\u0488\u0473\u047d",
                     (byte) 32, 68);
               encryptedStrings[1] = StringDecoder112.F("\u050c\u052a\u0514\u0517\u0549\u0516\u0529\u052c\u0558\u0546\u0555\u055d\u0536\u055f\u0519\u0539\u0536\u055b\u0565\u0560\u0543\u055b\u0547\u0569\u054a\u0526\u0527\u056d\u0570\u0552\u0562\u0552\u0546\u0561\u0560\u0556\u056b\u0536\u056b\u0577\u0559\u056c\u0537\u057b\u057c\u0577\u057c\u0570\u0561\u0559\u053e\u0550\u055a\u0588\u054f\u0550",
                     (byte) 32, 70);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderB.E("\u052f\u0514\u0515\u0549\u0543\u0539\u0511\u0554\u053d\u053a\u0549\u052a\u055d\u0553\u0540\u0533\u052d\u0543\u053c\u0547\u055e\u0568\u052f\u0530",
                     (byte) 32, 69);
               break;
            case 4:
               encryptedStrings[0] = ArrayDecoder.D("\u0448\u0489\u0487\u0472\u046d\u0481\u044b\u048f\u0475\u0477\u0475\u0461\u0484\u0467\u0466\u0497\u0450\u047d\u0489\u0471\u049d\u046d\u049b\u0473\u0480\u049c\u0491\u0465\u0469\u0480\u04a0\u0466",
                     (byte) 32, 68);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Bootstrap method for the message call sites; looked up by name and binds them to a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the requested call-site type, so the site's target
         // accepts exactly that type. A MutableCallSite allows the target to be replaced later.
         return new MutableCallSite(lookup.findStatic(DumpNBT.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderA.B("\u0107\u0129\u012b\u010b\u012f\u014e\u0146\u015c\u0148\u0117\u0155\u014b\u0159\u0153\u011c\u0141\u0163\u0162\u015a\u0160\u015a\u012f",
               (byte) 48, 66), DumpNBT.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Wraps any lookup failure with the requested call-site name and type appended to the
         // message.
         throw new RuntimeException(StringDecoder1.E("\u054f\u055c\u055b\u051e\u055e\u055a\u0555\u055e\u0569\u0558\u0525\u0558\u0566\u056d\u0563\u055d\u056b\u0571\u052d\u0562\u0561\u0571\u0576\u0566\u056c\u0566\u0535\u0575\u056a\u057d\u0539\u054f\u0581\u057a\u057e\u055d\u0552\u0565\u054c",
               (byte) 48, 69) + name + StringDecoder112.B("\u0119", (byte) 48, 66)
               + type.toString(), e);
      }
   }

   /**
    * The unchecked cast to the inferred T lets a checked Throwable leave without being declared.
    * The RuntimeException return type lets callers write throw rethrow(x), although the method
    * never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * On first use, links cell 0 by invoking the bootstrap handle with this class's lookup, a site
    * name and the (int, long) to String type, then calls the site's target.
    */
   private static String decryptClassConstant(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "\u3e80", getDecryptMethodType()), null);
         } catch (LinkageError error) {
            // A linking failure is cached as well, so later calls rethrow the same error without
            // retrying the link.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String signature, which site() already
         // checked against the requested type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Passes any throwable from the target on unchanged, without wrapping.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches the handle to c in cell 1, which both message sites share. A reflective failure is
    * converted to a LinkageError by failure() and cached in its place.
    */
   private static MethodHandle getBootstrapMethodHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", getBootstrapMethodType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Matches c's signature: lookup, name and type in, Object out.
    */
   private static MethodType getBootstrapMethodType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Matches a(int, long), which returns String.
    */
   private static MethodType getDecryptMethodType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like decryptClassConstant but uses cell 2 and a different site name, so each message
    * keeps its own call site.
    */
   private static String decryptStaticString(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(getBootstrapMethodHandle(), MethodHandles.lookup(), "\u3e83", getDecryptMethodType()), null);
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

   // Lazily links and caches the call sites and the bootstrap handle, or the error that linking raised.
   private static final class Linkage {
      /**
       * Slots 0 and 2 hold the two message call sites, and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      /**
       * Non-null only when linking failed; value is then null.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot, so when threads race, the first stored
       * result wins and every caller gets that same entry back.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the cached error, so a failed link fails the same way on every call.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type). It checks that the result is a CallSite
       * whose target type equals the requested type in arguments[2]. Errors pass through
       * unchanged, and any other throwable becomes a BootstrapMethodError.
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
       * Requires the bootstrap to take at least two parameters with a Lookup first. It then passes
       * the bootstrap's result through an identity handle for the class in arguments[2], which
       * casts it to that type.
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
       * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their Error
       * counterparts, and anything else becomes IncompatibleClassChangeError.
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
         // The new error's cause is the reflective exception's own cause when there is one,
         // otherwise the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked-cast trick as rethrow, so checked throwables from an invoked target reach
       * callers unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
