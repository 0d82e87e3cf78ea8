/*
 * Pairs an IpAddress owner with an optional label and builds toString by putting the owner and the
 * label between three strings that are decrypted at runtime. The static initializer sizes the
 * cipherTexts and cache arrays and calls initTables, which fills cipherTexts with Base64 text.
 * Each of decodeFirst, decodeSecond and decodeThird links a call site once through bootstrapHandle
 * and BootstrapCell, then invokes its (int, long) target. Method a turns the long seed into an
 * 8-byte DES key, decrypts cipherTexts[index] and stores the plaintext in cache under the same
 * index.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DecodingLabel {
   private static int blockedFlag;
   private static int pluginHolder = Integer.reverse(0);
   private static long rejectedFlag;
   private static int defaultBlocked;
   private static long rejectFlag;
   /**
    * Base64 ciphertexts, indexed the same way as cache; method a decrypts slot i and memoizes the
    * result in cache[i].
    */
   private static String[] cipherTexts;
   private static int cipherTextCount;
   private static String[] cache;
   private static int cacheSize;
   @Nullable
   final String label;
   final IpAddress owner;
   private static long cipherKey;
   private static int entryFlag;
   private static long expiryDuration;
   private static long encodedStrings = Long.reverse(8854680137977683469L);

   static {
      expiryDuration = Long.reverse(6485183463413514240L);
      // These come to defaultBlocked 1 and entryFlag -1, so their AND in toString is 1; with
      // pluginHolder 0 and blockedFlag 2, toString reads slots 0, 1 and 2.
      defaultBlocked = Integer.reverse(Integer.MIN_VALUE);
      entryFlag = Integer.reverse(-1);
      rejectFlag = Long.reverse(2369496674564169229L);
      // Int shift counts use only their low five bits: 195 gives 3 and -195 gives 29, so 16 >>> 3
      // = 2 and 16 << 29 overflows to 0, leaving 2.
      blockedFlag = (16 >>> 195 | 16 << -195) & ~0;
      rejectedFlag = Long.reverse(2369496674564169229L);
      // Shift counts 57 and -57 reduce to 25 and 7, so 0x06000000 >>> 25 = 3 and 0x06000000 << 7 =
      // 0, giving 3; cipherTextCount reverses 0xC0000000 to 3 as well.
      cacheSize = 100663296 >>> 57 | 100663296 << ~57 + 1;
      cipherTextCount = Integer.reverse(-1073741824);
      cache = new String[cacheSize];
      cipherTexts = new String[cipherTextCount];
      // Must run after both arrays are allocated, because initTables writes into cipherTexts.
      initTables();
   }

   @Nullable
   public String getLabel() {
      return this.label;
   }

   public DecodingLabel(IpAddress owner, @Nullable String label) {
      this.owner = owner;
      this.label = label;
   }

   @Override
   public String toString() {
      // A null label is concatenated as the text "null"; each decode call links its call site on
      // first use.
      return decodeFirst(pluginHolder, encodedStrings ^ expiryDuration) + this.getOwner() + decodeSecond(defaultBlocked & entryFlag, rejectFlag) + this.getLabel() + decodeThird(blockedFlag, rejectedFlag);
   }

   public IpAddress getOwner() {
      return this.owner;
   }

   // Resolved by its name "a" from the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is mixed with two constants; initTables applies only the second constant to
      // cipherKey, so the two paths derive keys in different ways.
      long key = seed ^ 0x5aL ^ 0x24504f41ec66bea4L;
      // Decryption happens only on the first request for an index; later calls return the cached
      // string. An index of 3 or more throws ArrayIndexOutOfBoundsException.
      if (cache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherStringsEight.decode("", (byte) 4, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         // Byte p is the p-th byte counted from the most significant end, so key
         // 0x0102030405060708 gives bytes 01 through 08.
         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
      }

      return cache[index];
   }

   private static void initTables() {
      try {
         // Uses the same byte-splitting key setup as method a, but from this fixed value instead
         // of a caller-supplied seed.
         cipherKey = -5729779410611714210L;
         long key = cipherKey ^ 0x24504f41ec66bea4L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Because steps is 1, the loop runs only case 0, which fills all three cipherTexts slots.
         int steps = 1;

         for(int step = 0; step < steps; ++step) {
            switch(step) {
            case 0:
               cipherTexts[0] = EncodedStrings10.decode("", (byte)15, 67);
               cipherTexts[1] = EncodedStrings06.decode("", (byte)15, 67);
               cipherTexts[2] = TextTableDecoder.decode("", (byte)15, 66);
               break;
            case 1:
               cipherTexts[0] = BasicPacket1.decode("", (byte)15, 69);
               cipherTexts[1] = DecoderFour.decode("", (byte)15, 65);
               cipherTexts[2] = DecoderSeven.decode("", (byte)15, 65);
               break;
            case 2:
               cipherTexts[0] = EncodedStrings10.decode("", (byte)15, 67);
               break;
            case 4:
               cipherTexts[0] = TableStringDecoder.decode("", (byte)15, 65);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure, including checked crypto exceptions, without wrapping it; inside
         // the static initializer this surfaces as ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Takes the bootstrap signature (Lookup, String, MethodType) and returns a MutableCallSite. Its
    * target is static method a, adapted with asType to the requested type so that invokeExact in
    * the decode methods matches.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(DecodingLabel.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings14.decode("", (byte)66, 65), DecodingLabel.class.getClassLoader()))
               .asType(type)
         );
      } catch (Exception e) {
         // The message includes the requested name and type so the failing link can be identified.
         throw new RuntimeException(CipherStringsFive.decode("", (byte) 66, 70) + name + DecoderThree.decode("", (byte) 66, 67) + type.toString(), e);
      }
   }

   /**
    * The cast to T is erased, so the original throwable escapes unchecked. The RuntimeException
    * return type only lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decodeFirst(int index, long seed) {
      // Slot 0 of BootstrapCell.cells holds this method's call site, or the LinkageError from
      // linking it, so linking is tried only once.
      BootstrapCell linked = BootstrapCell.cells.get(0);
      if (linked == null) {
         try {
            linked = BootstrapCell.keep(0, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = BootstrapCell.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long)String type, which decoderType supplies and
         // BootstrapCell.site checks.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the looked-up bootstrap handle and is shared by all three decode methods.
      BootstrapCell linked = BootstrapCell.cells.get(1);
      if (linked == null) {
         try {
            linked = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(DecodingLabel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into the matching LinkageError, so the cell
            // stores the same error type as the other slots.
            linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapCell.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The signature of method a as seen through the call sites, with int index and long seed
    * returning String.
    */
   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSecond(int index, long seed) {
      // Same linking scheme as decodeFirst, using slot 2.
      BootstrapCell linked = BootstrapCell.cells.get(2);
      if (linked == null) {
         try {
            linked = BootstrapCell.keep(2, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = BootstrapCell.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapCell.pass(thrown);
      }
   }

   private static String decodeThird(int index, long seed) {
      // Same linking scheme as decodeFirst, using slot 3.
      BootstrapCell linked = BootstrapCell.cells.get(3);
      if (linked == null) {
         try {
            linked = BootstrapCell.keep(3, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = BootstrapCell.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapCell.pass(thrown);
      }
   }

 // Caches each resolved call site or the linkage error it produced.
 private static final class BootstrapCell {
    static final AtomicReferenceArray<BootstrapCell> cells;
    final Object value;
    final LinkageError error;

    static {
       // Four slots: 0, 2 and 3 for the decode call sites, 1 for the bootstrap handle.
       cells = new AtomicReferenceArray<>(4);
    }

    BootstrapCell(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
    }

    static BootstrapCell keep(int cell, Object value, LinkageError error) {
       // compareAndSet keeps the first cell stored when threads race, and the following get
       // returns that winner, so every caller sees the same cell.
       cells.compareAndSet(cell, null, new DecodingLabel.BootstrapCell(value, error));
       return cells.get(cell);
    }

    Object get() {
       // A stored error is thrown again on every access, so a failed link fails the same way each
       // time.
       if (this.error != null) {
          throw this.error;
       } else {
          return this.value;
       }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
       try {
          Object made = bootstrap.invokeWithArguments(arguments);

          if (!(made instanceof CallSite)) {
             throw new ClassCastException();
          }

          // arguments[2] is the requested MethodType; a target of any other type is rejected
          // before it is cached.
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
       try {
          // Rejects a bootstrap that takes fewer than two parameters or whose first parameter is
          // not Lookup.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
             throw new BootstrapMethodError();
          }

          // Passes the bootstrap result through identity for the class in arguments[2], which
          // converts it to that type or throws.
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
       } catch (Error error) {
          throw error;
       } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
       }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
       // A LinkageError that is already the cause is returned unchanged; otherwise, for example,
       // NoSuchMethodException becomes NoSuchMethodError and anything unmatched becomes
       // IncompatibleClassChangeError.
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

          // Keeps the deepest available cause, falling back to the reflective exception itself.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
       }
    }

    /**
     * Uses the same erased-cast rethrow as sneakyThrow in the outer class.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
       throw (T) thrown;
    }
 }
}
