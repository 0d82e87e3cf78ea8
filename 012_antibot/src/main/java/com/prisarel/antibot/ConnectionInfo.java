/*
 * Holds a connection's name, label, tag list and optional base path behind plain getters. Its
 * toString builds its text from five fixed fragments. Each fragment is kept as Base64 ciphertext
 * in encodedStrings and decrypted with a DESKeySpec key only the first time it is asked for. Each
 * fragment is reached through a lazily built MutableCallSite whose bootstrap, c, links it to a
 * static lookup method. Linked sites and linkage errors are kept once in CallSiteLinkage.cells,
 * and decrypted text in decodedStrings. The static initializer must allocate both arrays and fill
 * the ciphertext before any toString call.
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

public class ConnectionInfo {
   private static long keySeed;
   private static int cacheLength;
   /**
    * Plaintext cache indexed like encodedStrings; an entry stays null until a first decrypts it,
    * after which that entry is returned as is.
    */
   private static String[] decodedStrings;
   private static long maskA;
   @Nullable
   private final Path basePath;
   private final String label;
   private static int flagE;
   private static long limitL;
   private static int markerSeedA;
   private static long maskD;
   private static long maskE;
   /**
    * Base64 ciphertext that a decrypts by index; written only by initTables during class
    * initialization.
    */
   private static String[] encodedStrings;
   private static int offsetB;
   /**
    * Stored as the caller's list reference, so later changes to that list show through getTags and
    * toString.
    */
   private final List<String> tags;
   private static int firstCode = (0 >>> 46 | 0 << ~46 + 1) & ~0;
   private static int tableSize;
   private static int shiftA;
   private final String name;
   private static long seedB;
   private static long seedA = Long.reverse(907088030198107995L);
   private static int shiftB;
   private static int shiftC;

   // String table indices and keys used by toString, then the string tables themselves
   static {
      seedB = Long.reverse(-2882303761517117440L);
      flagE = Integer.reverse(Integer.MIN_VALUE);
      maskA = Long.reverse(-3128137235925856421L);
      markerSeedA = Integer.reverse(1073741824);
      shiftB = (-1 >>> 118 | -1 << ~118 + 1) & ~0;
      maskE = Long.reverse(-3128137235925856421L);
      shiftA = Integer.reverse(-1073741824);
      shiftC = -1 >>> 239 | -1 << -239;
      limitL = Long.reverse(-3128137235925856421L);
      offsetB = Integer.reverse(536870912);
      maskD = Long.reverse(-3128137235925856421L);
      tableSize = 655360 >>> 49 | 655360 << -49;
      cacheLength = (1280 >>> 200 | 1280 << ~200 + 1) & ~0;
      // Both arrays must exist before initTables runs, because initTables writes into
      // encodedStrings and a later reads decodedStrings by the same indices.
      decodedStrings = new String[tableSize];
      encodedStrings = new String[cacheLength];
      initTables();
   }

   public ConnectionInfo(String name, String label, List<String> tags, @Nullable Path basePath) {
      this.name = name;
      this.label = label;
      this.tags = tags;
      this.basePath = basePath;
   }

   public List<String> getTags() {
      return this.tags;
   }

   public String getName() {
      return this.name;
   }

   public String getLabel() {
      return this.label;
   }

   @Nullable
   public Path getBasePath() {
      return this.basePath;
   }

   @Override
   public String toString() {
      // Each link call passes a table index and a key built from static fields, so toString is
      // only correct after the static initializer has set those fields.
      return linkFirst(firstCode, seedA ^ seedB) + this.getName() + linkSecond(flagE, maskA) + this.getLabel() + linkThird(markerSeedA & shiftB, maskE) + this.getTags() + linkFourth(shiftA & shiftC, limitL) + this.getBasePath() + linkFifth(offsetB, maskD);
   }

   // Bootstrap for the string call sites; looked up by name and binds each site to a(int, long)
   private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(ConnectionInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
            StringCipherA.unscramble(
                  "\u04b2\u04d4\u04d6\u04b6\u04da\u04f9\u04f1\u0507\u04f3\u04c2\u0500\u04f6\u0504\u04fe\u04c7\u04ec\u050e\u050d\u0505\u050b\u0505\u04da", (byte)71, 68
               ),
            ConnectionInfo.class.getClassLoader()
         )).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(
            StringCipherB2.unscramble("\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u085c\u0855\u0833\u0846\u0859\u085c\u0862\u0865\u04df", (byte)71, 68)
               + name
               + StringCipherL.reveal("\u053d", (byte)71, 70)
               + type.toString(),
            e
         );
      }
   }

   /**
    * Fills encodedStrings with the ciphertext fragments; any Throwable is rethrown unwrapped,
    * which aborts class initialization.
    */
   private static void initTables() {
      try {
         keySeed = -2670089395142825680L;
         long key = keySeed ^ 0x952fbbd8af58fafL;
         Cipher cipher = Cipher.getInstance(
            new String(
                  new byte[]{
                     (byte)(47 + 21), (byte)(57 + 12), (byte)(66 + 17), 47, (byte)(10 + 57), (byte)(23 + 43), (byte)(41 + 26), (byte)(25 + 22),
                     (byte)(41 + 39), (byte)(34 + 41), (byte)(38 + 29), (byte)(40 + 43), (byte)(17 + 36), (byte)(26 + 54), (byte)(10 + 87), 100,
                     (byte)(80 + 20), (byte)(31 + 74), (byte)(55 + 55), (byte)(95 + 8)
                  },
                  StandardCharsets.UTF_8
               )
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
            new String(new byte[]{(byte)(20 + 48), (byte)(56 + 13), (byte)(18 + 65)}, StandardCharsets.UTF_8)
         );
         // The key's bytes, most significant first, form the DES key
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the all-zero IvParameterSpec gives a fixed IV for
         // every entry.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // With rounds at 1, the loop body runs once, for step 0.
         for (int step = 0; step < rounds; step++) {
            switch (step) {
               case 0:
                  // Entries 0 to 4 are filled here in order, matching the indices toString asks
                  // for.
                  encodedStrings[0] = StringCipherC.decrypt(
                     "\u0107\u0105\u0109\u00dd\u00f9\u00ee\u00fd\u00dd\u00e9\u0112\u00ca\u0108\u00c6\u0105\u00ef\u010e\u00d5\u00d0\u0109\u00ec\u0116\u011c\u00ee\u00ee\u011c\u0120\u00f0\u0110\u00fc\u0114\u011d\u00f9\u00fb\u00f9\u00e2\u00f4\u0100\u012d\u0124\u00ff\u00fa\u0126\u012c\u00f7", (byte)8, 66
                  );
                  encodedStrings[1] = ChatTextDecoder.unmask(
                     "\u043d\u0447\u043e\u0426\u0429\u0439\u0424\u042e\u041a\u0401\u0448\u041e\u0412\u0440\u0452\u0451\u0432\u0433\u040f\u042d\u045b\u0449\u0420\u0421", (byte)8, 67
                  );
                  encodedStrings[2] = StringCipherB3.unscramble(
                     "\u0436\u043d\u0442\u0441\u0405\u0443\u040b\u041b\u0448\u044e\u0408\u044f\u0425\u0449\u0441\u0410\u0408\u0410\u0428\u0445\u044a\u0449\u0420\u0421", (byte)8, 68
                  );
                  encodedStrings[3] = DecryptErrorHelper.decode("\u00d0\u00d6\u00e6\u00dc\u0103\u00e1\u0101\u00f7\u00c9\u0106\u00fc\u00d7", (byte)8, 65);
                  encodedStrings[4] = StringCipherB2.restore(
                     "\u051b\u0538\u052a\u0515\u053c\u052b\u04f9\u0501\u0521\u0537\u0535\u050c", (byte)8, 69
                  );
                  break;
               case 1:
                  encodedStrings[0] = DecryptErrorHelper.decode(
                     "\u0107\u0105\u0109\u00dd\u00f9\u00ee\u00fd\u00dd\u00e9\u0112\u00ca\u0108\u00c6\u0105\u00ef\u010e\u00d5\u00d0\u0109\u00ec\u0116\u011c\u00ee\u00ee\u011c\u0120\u00f0\u0110\u00fc\u0114\u011d\u00f9\u011f\u00fe\u00f8\u0107\u00f6\u0102\u00f8\u011d\u010e\u00e7\u0101\u0124\u010b\u00f1\u0134\u0110\u0133\u0124\u00f5\u00ed\u0104\u0115\u0102\u0103", (byte)8, 65
                  );
                  encodedStrings[1] = StringCipherC.decode("\u00ff\u0109\u0100\u00e8\u00eb\u00fb\u00e6\u00f0\u00dc\u00c3\u010b\u00e3\u00ff\u010e\u00d2\u010a\u00f2\u00d3\u0113\u00f1\u010b\u00e5\u00e2\u00e3", (byte)8, 65);
                  encodedStrings[2] = StringCipherC.unmask(
                     "\u0436\u043d\u0442\u0441\u0405\u0443\u040b\u041b\u0448\u044e\u0407\u042b\u044e\u042e\u0410\u040c\u043e\u044f\u042e\u0422\u044a\u0433\u0420\u0421", (byte)8, 67
                  );
                  encodedStrings[3] = StringCipherH.unscramble(
                     "\u03fe\u0400\u043b\u043f\u0439\u0444\u0442\u0440\u0446\u042a\u043f\u0442\u0411\u042e\u0411\u040d\u0450\u040f\u0438\u0421\u0426\u0423\u0420\u0421", (byte)8, 68
                  );
                  encodedStrings[4] = StringCipherI.restore(
                     "\u053a\u051d\u04f5\u0515\u050e\u053e\u050c\u0503\u051b\u0525\u053d\u050c", (byte)8, 69
                  );
                  break;
               case 2:
                  encodedStrings[0] = MethodDescriptorDecoder.reveal(
                     "\u051a\u052e\u0532\u052e\u0519\u0518\u053d\u0520\u0524\u0524\u0537\u0502\u0547\u0512\u0545\u0546\u0545\u0505\u054e\u0525\u051e\u0540\u0517\u0518", (byte)8, 70
                  );
                  break;
               default:
                  break;
               case 4:
                  encodedStrings[0] = StringCipherB2.decode(
                     "\u00fd\u00c7\u00dd\u00fa\u00fe\u0102\u00e7\u00c5\u00ce\u00df\u00df\u00ce\u00de\u010f\u00de\u0106\u0102\u0114\u00d2\u010e\u0112\u00eb\u00f1\u0116\u010a\u0121\u00f1\u00fc\u011e\u00f1\u011f\u0117", (byte)8, 65
                  );
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the string table entry at the given index on first use and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key for an entry comes from the caller's key XORed with 27 and a fixed mask; a wrong
      // caller key gives a wrong DES key and doFinal then fails.
      long derived = key ^ 27L ^ 0x952fbbd8af58fafL;
      // Only the first request for an index pays for cipher setup and decryption; later calls go
      // straight to the cached text.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                     new byte[]{
                        (byte)(16 + 52), (byte)(2 + 67), (byte)(71 + 12), (byte)(11 + 36), (byte)(51 + 16), (byte)(52 + 14), (byte)(52 + 15),
                        (byte)(19 + 28), (byte)(30 + 50), (byte)(49 + 26), (byte)(30 + 37), (byte)(10 + 73), (byte)(43 + 10), (byte)(42 + 38),
                        (byte)(6 + 91), (byte)(1 + 99), (byte)(5 + 95), (byte)(50 + 55), (byte)(9 + 101), (byte)(85 + 18)
                     },
                     StandardCharsets.UTF_8
                  )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(59 + 9), (byte)(12 + 57), (byte)(11 + 72)}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is reported as an unchecked
            // RuntimeException without the original cause.
            throw new RuntimeException(
               StringCipherD.decrypt(
                  "\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0493\u048c\u046a\u047d\u0490\u0493\u0499\u049c", (byte)33, 66
               )
            );
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derived >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(derived << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 decoding, decryption and UTF-8 decoding run in that order; bad padding or a
         // wrong key throws out of a before anything is cached, so the next call tries again.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Generic erasure makes the cast unchecked, so checked exceptions leave the method unchanged
    * without being declared. The RuntimeException return type lets callers write throw rethrow(x),
    * so the compiler treats that path as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0; the first call builds the call site through bootstrapHandle, and later calls
    * reuse the stored site or rethrow the stored LinkageError.
    */
   private static String linkFirst(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which the (String) cast and
         // the primitive arguments supply; a mismatch would throw WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to c; a failed lookup is turned into a LinkageError and stored, so
    * every later call throws that same error.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(ConnectionInfo.class, "c", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType callSiteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Same scheme as linkFirst, using cell 2.
    */
   private static String linkSecond(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as linkFirst, using cell 3.
    */
   private static String linkThird(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as linkFirst, using cell 4.
    */
   private static String linkFourth(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as linkFirst, using cell 5.
    */
   private static String linkFifth(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * One stored linkage outcome: either a value (a call site or method handle) or the LinkageError
    * that linking raised.
    */
   private static final class CallSiteLinkage {
      /**
       * Six slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 5 hold the five
       * toString call sites.
       */
      static final AtomicReferenceArray<ConnectionInfo.CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ConnectionInfo.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet means the first outcome stored for a slot wins; a racing thread drops its
         // own result and reads back the winner.
         cells.compareAndSet(cell, null, new ConnectionInfo.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Expects arguments as (lookup, name, type), which is why the target type is checked against
       * arguments[2]. Errors pass through unchanged; any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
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

      /**
       * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters. Its result goes through identity on the class in arguments[2], and invoke then
       * casts or unboxes it to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError: access to IllegalAccessError,
       * missing method to NoSuchMethodError, missing field to NoSuchFieldError, and anything else
       * to IncompatibleClassChangeError. A LinkageError cause is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
