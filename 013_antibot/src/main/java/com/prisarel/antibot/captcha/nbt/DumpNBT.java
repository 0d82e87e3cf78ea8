/*
 * Decompresses the gzip file named by the first argument, passes the stream to
 * CaptchaElement.readNamedTag and prints the buildText string of the result; with no argument it
 * prints two entries of an encrypted string table to standard error. The static initializer sizes
 * both tables, sets the key values and calls initTables, which fills encodedStrings before main
 * can run. decryptSiteZero and decryptSiteOne each link a MutableCallSite once through the
 * bootstrap c, whose target decrypts one table entry with a DES key built from its long argument
 * and caches the plaintext in decodedStrings. CallSiteCache keeps each linked handle, or the
 * linkage error, in one of three atomic cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderH2;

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
    * XORed with keyLow in main to form the key passed for table entry 0.
    */
   private static long keyHigh;
   private static long keyLow;
   /**
    * Length of encodedStrings; the static initializer computes 2.
    */
   private static int encodedCount;
   private static int decodedCount;
   /**
    * Base64 ciphertexts, filled by initTables; index i pairs with decodedStrings[i].
    */
   private static String[] encodedStrings;
   /**
    * Plaintext cache; a null slot means that entry has not been decrypted yet.
    */
   private static String[] decodedStrings;
   /**
    * ANDed with selectorMask in main to pick the index for the second printed entry.
    */
   private static int selector;
   private static int selectorMask;
   private static int offset;
   private static long desKey;
   private static long salt;
   /**
    * Index into args of the file to read; set to 0, so the first argument is used.
    */
   private static int fileIndex;

   public static void main(String[] args) throws IOException {
      if (args.length > 0) {
         // Resources close in reverse order, so the data stream closes before the gzip and file
         // streams.
         try (
            FileInputStream input = new FileInputStream(args[fileIndex]);
            GZIPInputStream gzip = new GZIPInputStream(input);
            DataInputStream stream = new DataInputStream(gzip);
         ) {
            CaptchaCode2 snapshot = CaptchaElement.readNamedTag(stream);
            System.out.println(snapshot.buildText());
         }
      } else {
         // offset is 0, so this prints table entry 0.
         System.err.println(decryptSiteZero(offset, keyLow ^ keyHigh));
         // selector is 1 and selectorMask is -1, so 1 & -1 = 1 and this prints table entry 1,
         // keyed by salt.
         System.err.println(decryptSiteOne(selector & selectorMask, salt));
      }
   }

   // Decrypts and caches one entry of the string table; found by name from c
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants before use; initTables XORs its own key with
      // the same large constant.
      key ^= 0x3cL ^ 0x8736d72b00469330L;
      // Decryption runs only on the first request for an index; later calls return the cached
      // plaintext, so index must be 0 or 1 or the array access throws.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{
               (byte)(4 + 64),
               (byte)(17 + 52),
               (byte)(73 + 10),
               (byte)(2 + 45),
               (byte)(62 + 5),
               (byte)(6 + 60),
               (byte)(4 + 63),
               (byte)(34 + 13),
               (byte)(45 + 35),
               (byte)(52 + 23),
               (byte)(31 + 36),
               (byte)(2 + 81),
               (byte)(11 + 42),
               (byte)(34 + 46),
               (byte)(64 + 33),
               (byte)(51 + 49),
               (byte)(39 + 61),
               (byte)105,
               (byte)(30 + 80),
               (byte)103
            }, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(62 + 6), (byte)69, (byte)83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any failure to obtain the cipher or key factory becomes an unchecked exception with
            // a decoded message.
            throw new RuntimeException(
               StringDecoderB4.decode(
                  "\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u0488\u0487\u0497\u049c\u048c\u0492\u048c\u045b\u049b\u0490\u04a3\u045f\u0475\u04a7\u04a0\u04a4\u0483\u0478\u048b",
                  (byte)31,
                  67
               )
            );
         }

         byte[] keyBytes = new byte[8];
         // The eight key bytes are the long in big-endian order: byte i is (key << 8i) >>> 56, so
         // key 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Decrypts with an IV of eight zero bytes, so the result depends only on the key and the
         // ciphertext.
         cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong key
         // or corrupt entry raises BadPaddingException or IllegalBlockSizeException to the caller.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   // Bootstrap that links a call site to a
   private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // Looks up a static method of this class whose name and descriptor are built at run time,
         // adapts it with asType to the type the call site asks for and wraps it so the target can
         // be read through getTarget.
         return new MutableCallSite(
            caller.findStatic(
                  DumpNBT.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                     StringDecoderB2.decode(
                        "\u0535\u0557\u0559\u0539\u055d\u057c\u0574\u058a\u0576\u0545\u0583\u0579\u0587\u0581\u054a\u056f\u0591\u0590\u0588\u058e\u0588\u055d",
                        (byte)81,
                        70
                     ),
                     DumpNBT.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception e) {
         // The name argument is used only here, in the failure message, together with the
         // requested type.
         throw new RuntimeException(
            StringDecoderJ.decode(
                  "\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u051e\u051d\u052d\u0532\u0522\u0528\u0522\u04f1\u0531\u0526\u0539\u04f5\u050b\u053d\u0536\u053a\u0519\u050e\u0521\u0508",
                  (byte)81,
                  67
               )
               + name
               + StringDecoderH2.decode("\u04e2", (byte)81, 67)
               + type.toString(),
            e
         );
      }
   }

   // Fills the encrypted string table read by a
   private static void initTables() {
      try {
         // The key is fixed here and converted to eight big-endian bytes the same way as in a.
         desKey = -4934676523331110804L;
         long tableKey = desKey ^ 0x8736d72b00469330L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{
            (byte)(62 + 6),
            (byte)(17 + 52),
            (byte)(58 + 25),
            (byte)47,
            (byte)(28 + 39),
            (byte)(18 + 48),
            (byte)(30 + 37),
            (byte)(26 + 21),
            (byte)(71 + 9),
            (byte)(51 + 24),
            (byte)(27 + 40),
            (byte)(40 + 43),
            (byte)(40 + 13),
            (byte)(48 + 32),
            (byte)(83 + 14),
            (byte)100,
            (byte)(69 + 31),
            (byte)(64 + 41),
            (byte)(71 + 39),
            (byte)(70 + 33)
         }, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(36 + 33), 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(tableKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(tableKey << i * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The loop visits only position 0, so case 0 supplies both slots of encodedStrings.
         int[] indices = new int[]{0};

         for (int position : indices) {
            switch (position) {
               case 0:
                  encodedStrings[0] = StringDecryptorH.decode(
                     "\u0526\u04f4\u052b\u04f5\u0511\u04fd\u0519\u0522\u051a\u0543\u0540\u053e\u052f\u0519\u054a\u0532\u0505\u0547\u0543\u0526\u053e\u052c\u052c\u054f\u0521\u0541\u050d\u050c\u0515\u0511\u0513\u0524\u0523\u053d\u050f\u0510\u055c\u051b\u0540\u054c\u0553\u053d\u0520\u052a",
                     (byte)6,
                     69
                  );
                  encodedStrings[1] = StringDecoderA4.decode(
                     "\u0507\u0532\u051b\u052c\u0538\u051f\u0520\u051d\u04fd\u053c\u0538\u0523\u0524\u0533\u0543\u0532\u0528\u0526\u051f\u051e\u0530\u053b\u0549\u0510\u051f\u0549\u052e\u0552\u0535\u052f\u0517\u053a\u0555\u055c\u052b\u053b\u051b\u054a\u0521\u0534\u0557\u055d\u0524\u0535\u0561\u0535\u0520\u0522\u0537\u0568\u054a\u0541\u054e\u0548\u0535\u0536",
                     (byte)6,
                     69
                  );
                  break;
               case 1:
                  encodedStrings[0] = CipherStrings.decode(
                     "\u00ef\u00bd\u00f4\u00be\u00da\u00c6\u00e2\u00eb\u00e3\u010c\u0109\u0107\u00f8\u00e2\u0113\u00fb\u00ce\u0110\u010c\u00ef\u0107\u00f5\u00f5\u0118\u00ea\u010a\u00d6\u00d5\u00de\u00da\u00dc\u00ed\u00f1\u00e3\u0112\u00e5\u0108\u00df\u0117\u0102\u00e2\u0129\u00fe\u00f3",
                     (byte)6,
                     66
                  );
                  encodedStrings[1] = StringDecoderF3.decode(
                     "\u00d0\u00fb\u00e4\u00f5\u0101\u00e8\u00e9\u00e6\u00c6\u0105\u0101\u00ec\u00ed\u00fc\u010c\u00fb\u00f1\u00ef\u00e8\u00e7\u00f9\u0104\u0112\u00d9\u00e8\u0112\u00f7\u011b\u00fe\u00f8\u00e0\u0103\u011e\u0125\u00f4\u0104\u00e4\u0113\u00ea\u00fd\u0120\u0126\u00ee\u00ea\u00e8\u00ed\u00ec\u00ef\u00fe\u0102\u012d\u00ef\u00f2\u0111\u00fe\u00ff",
                     (byte)6,
                     66
                  );
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderA2.decode(
                     "\u0512\u0506\u0518\u04fe\u04f6\u053f\u0529\u0523\u0510\u04fd\u0521\u050a",
                     (byte)6,
                     69
                  );
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderA.decode(
                     "\u0505\u04f4\u0516\u04fd\u0535\u0519\u0535\u04fb\u0520\u0518\u053b\u0537\u0524\u053d\u051e\u04fc\u054a\u0539\u050d\u050e\u0550\u0528\u0515\u0516",
                     (byte)6,
                     70
                  );
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the Throwable itself; the outer throw only marks that this path never
         // completes normally.
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to the inferred type T lets a checked Throwable leave a method that
    * declares none.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   private static String decryptSiteZero(int index, long key) {
      // Cell 0 holds the call site for this method; linking happens on the first call only.
      DumpNBT.CallSiteCache cached = DumpNBT.CallSiteCache.cells.get(0);
      if (cached == null) {
         try {
            cached = DumpNBT.CallSiteCache.place(
               0, DumpNBT.CallSiteCache.callSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null
            );
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error instead
            // of retrying.
            cached = DumpNBT.CallSiteCache.place(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String type, which decryptType supplies at link
         // time and the cast to String matches here.
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable unchanged, including checked ones raised by the decryption
         // target.
         throw DumpNBT.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to bootstrap c, shared by both call sites.
      DumpNBT.CallSiteCache cached = DumpNBT.CallSiteCache.cells.get(1);
      if (cached == null) {
         try {
            cached = DumpNBT.CallSiteCache.place(
               1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError so the cache stores a
            // single error kind.
            cached = DumpNBT.CallSiteCache.place(1, null, DumpNBT.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cached = DumpNBT.CallSiteCache.place(1, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      // Lookup, name and type are the three arguments callSite later passes to the bootstrap.
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decryptSiteZero but caches in cell 2; both sites get the same target, since c uses
    * its name only for errors.
    */
   private static String decryptSiteOne(int index, long key) {
      DumpNBT.CallSiteCache cached = DumpNBT.CallSiteCache.cells.get(2);
      if (cached == null) {
         try {
            cached = DumpNBT.CallSiteCache.place(
               2, DumpNBT.CallSiteCache.callSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null
            );
         } catch (LinkageError error) {
            cached = DumpNBT.CallSiteCache.place(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw DumpNBT.CallSiteCache.pass(thrown);
      }
   }

   static {
      // Shift counts are taken mod 32: 512 >>> 72 is 512 >>> 8 = 2, and 512 << -72 is 512 << 24,
      // which overflows to 0, so the count is 2.
      encodedCount = (512 >>> 72 | 512 << ~72 + 1) & ~0;
      // Reversing 2^30 sets only bit 1, giving 2, the same length as encodedStrings.
      decodedCount = Integer.reverse(1073741824);
      encodedStrings = new String[encodedCount];
      decodedStrings = new String[decodedCount];
      keyHigh = Long.reverse(4323455642275676160L);
      keyLow = Long.reverse(3899491221856395741L);
      salt = Long.reverse(728957084187566557L);
      offset = 0;
      // 131072 is 2^17; >>> 49 shifts by 17 giving 1, and << -49 shifts by 15 giving 2^32, which
      // wraps to 0, so selector is 1.
      selector = 131072 >>> 49 | 131072 << ~49 + 1;
      selectorMask = -1;
      fileIndex = 0;
      // Must run last, after both arrays exist, since it writes encodedStrings[0] and [1].
      initTables();
   }

   /**
    * One immutable holder per linked item: either a value or the LinkageError raised while linking
    * it.
    */
   private static final class CallSiteCache {
      final Object value;
      final LinkageError error;
      /**
       * Cells 0 and 2 hold the call sites of the two decrypt methods and cell 1 the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<DumpNBT.CallSiteCache> cells = new AtomicReferenceArray<>(3);

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static DumpNBT.CallSiteCache place(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer fill a cell; returning the stored cell means
         // racing threads all use that first value.
         cells.compareAndSet(cell, null, new DumpNBT.CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is thrown again on every read.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object callSite(MethodHandle bootstrap, Object... args) {
         try {
            // args must be the lookup, the name and the MethodType, in that order; args[2] is the
            // type checked below.
            Object call = bootstrap.invokeWithArguments(args);
            if (call instanceof CallSite callSite) {
               // A call site whose target type differs from the requested type is rejected rather
               // than adapted.
               if (!callSite.getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return call;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than
            // two parameters.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // args[2] must be a Class; the identity handle casts the bootstrap's result to that
               // class.
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // A LinkageError already carried as the cause is returned as it is.
         if (cause.getCause() instanceof LinkageError linkageError) {
            return linkageError;
         } else {
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field failures.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the reflective exception's own cause when present,
            // otherwise the exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      /**
       * Same unchecked-cast rethrow as the outer class's rethrow, used by the call-site methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T)failure;
      }
   }
}
