/*
 * Builds a Tag whose text methods assemble their results from strings stored Base64-encoded and
 * DES-encrypted in a static table. The static initializer sizes the tables and fills the encrypted
 * entries. Each accessor calls an invokeCellN helper, which on first use runs bootstrap through
 * IndyLinkage.site to get a MutableCallSite targeting a, then invokes it with an (int index, long
 * seed) pair. a derives a key from the seed, decrypts the entry at that index and caches the
 * plaintext in decryptedStrings5. Call sites and the bootstrap handle are kept in
 * IndyLinkage.cells, where each cell is stored at most once and reused.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderEpsilon;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderH2;

import java.io.DataOutputStream;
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

/**
 * Only the label is per-instance state; every other field is static and shared by all instances.
 */
public class EncryptedStringHolder extends Tag {


    /**
     * Plaintext cache indexed like encryptedStrings7; an entry stays null until a first decrypts
     * it.
     */
    private static int decryptedCount2;
    private static String[] decryptedStrings5;
    /**
     * Base64 ciphertext table read by a; its length, set in initialize, bounds the indexes a
     * accepts.
     */
    private static int encryptedCount3;
    private static String[] encryptedStrings7;

    static {
        // Runs before the initializers of fields declared below it, so reversedZero gets its value
        // after initialize returns; initialize does not assign it, so nothing is overwritten.
        initialize();
    }

    /**
     * Combined with maskA to form the index for write's first message part; Integer.reverse of 0
     * is 0.
     */
    private static int reversedZero = Integer.reverse(0);

    /**
     * Set once in initialize; isEnabled, isNoisy and equals each report whether one of them is
     * non-zero.
     */
    private static int flagA2, flagB,flagC;
    /**
     * Table indexes passed as the int argument of the invokeCell helpers, each produced in
     * initialize by bit reversal or rotation.
     */
    private static int offsetA,offsetB, offsetC,offsetD,offsetE,offsetF, offsetG,offsetH;
    private static int maskA;

    /**
     * Seed material for the invokeCell calls; callers pass one key or the XOR of two, and a mixes
     * that with further constants to form the DES key.
     */
    private static long keyA, keyB, keyC,keyD,keyE,keyF,keyG,keyH,keyI,keyJ,keyK,keyL,keyM,keyN;
    private static long keySeed;

    public final String label;

    private static void initialize() {
        // The pattern x >>> n | x << (~n + 1) is a right rotation, since ~n + 1 equals -n and int
        // shifts use only the low five bits of the count; 152 reduces to 24, so 16777216 (bit 24)
        // rotates to 1 and isNoisy returns true.
        flagC = 16777216 >>> 152 | 16777216 << ~152 + 1;
        // Integer.reverse moves bit 31 to bit 0, giving 1, so isEnabled returns true.
        flagA2 = (Integer.reverse(0x80000000));
        // Rotating zero by any count stays zero, so flagB is 0 and equals returns false.
        flagB = (0 >>> 146 | 0 << ~146 + 1) & ~0;
        // Reversing all-ones gives -1, so reversedZero & maskA in write stays 0.
        maskA = Integer.reverse(0xffffffff);
        keyI = (Long.reverse(4610049101689704853L));
        keyB = (Long.reverse(-6054474815923629675L));
        offsetB = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        keyA = (Long.reverse(-7782220156096217088L));
        // Reversing a single set bit mirrors its position: bit 30 lands on bit 1, giving index 2
        // for getLabel2's fallback.
        offsetA = (Integer.reverse(0x40000000));
        keyN = (Long.reverse(4610049101689704853L));
        keyD = (Long.reverse(-6054474815923629675L));
        keyK = (Long.reverse(-7782220156096217088L));
        offsetH = (Integer.reverse(1140850688));
        offsetD = (Integer.reverse(536870912));
        keyM = (Long.reverse(-6054474815923629675L));
        keyJ = (Long.reverse(-7782220156096217088L));
        offsetE = (Integer.reverse(0xc0000000));
        offsetG = (Integer.reverse(-1610612736));
        keyL = (Long.reverse(-6054474815923629675L));
        keyC = (Long.reverse(-7782220156096217088L));
        // Here the negative count is written directly; 147 reduces to 19, and 3145728 (3 shifted
        // left by 20) rotates to 6.
        offsetF = 3145728 >>> 147 | 3145728 << -147;
        keyE = (Long.reverse(-6054474815923629675L));
        keyF = (Long.reverse(-7782220156096217088L));
        offsetC = (Integer.reverse(0xe0000000));
        keyH = (Long.reverse(-6054474815923629675L));
        keyG = (Long.reverse(-7782220156096217088L));
        // 9 is below 32, so 4096 (bit 12) rotates to bit 3, giving a cache of 8 entries.
        decryptedCount2 = (4096 >>> 9 | 4096 << -9) & ~0;
        // 33 reduces to 1, so 16 rotates to 8; both tables hold 8 strings and valid indexes run
        // from 0 to 7.
        encryptedCount3 = (16 >>> 33 | 16 << ~33 + 1) & ~0;
        decryptedStrings5 = new String[decryptedCount2];
        encryptedStrings7 = new String[encryptedCount3];
        // Any failure in this block, checked or not, leaves through sneakyThrow and aborts class
        // initialization.
        try {
            keySeed = -6229803222522634283L;
            // Unlike the derivation in a, this one omits the extra 0x29 term.
            long keyBits = keySeed ^ 0xad48e16013f8c72dL;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            // DES key bytes, most significant byte first
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 discards the bytes above byte i, and >>> 56 then brings
                // byte i down to the low eight bits.
                keyData[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the output depends only on the key and the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            // With count 1 the loop body runs for index 0, where case 0 fills all eight table
            // slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings7[0] = StringDecoderF2.decode("",(byte) 25,65);
                        encryptedStrings7[1] = StringDecoderF2.deobfuscate("",(byte) 25,68);
                        encryptedStrings7[2] = StringDecoderB2.deobfuscate("",(byte) 25,68);
                        encryptedStrings7[3] = StringDecoderC.decrypt("",(byte) 25,66);
                        encryptedStrings7[4] = StringDecoder11.deobfuscate("",(byte) 25,68);
                        encryptedStrings7[5] = StringDecoderB.unmask("",(byte) 25,69);
                        encryptedStrings7[6] = StringDecoderA.decrypt("",(byte) 25,66);
                        encryptedStrings7[7] = StringDecoderC2.decrypt("",(byte) 25,66);
                        break;
                    case 1:
                        encryptedStrings7[0] = StringDecoderF2.decrypt("",(byte) 25,66);
                        encryptedStrings7[1] = CipherStrings.unscramble("",(byte) 25,67);
                        encryptedStrings7[2] = StringDecoder10.decode("",(byte) 25,65);
                        encryptedStrings7[3] = StringDecoderA2.decode("",(byte) 25,65);
                        encryptedStrings7[4] = StringDecoderA3.reveal("",(byte) 25,70);
                        encryptedStrings7[5] = StringDecoderC2.decrypt("",(byte) 25,66);
                        encryptedStrings7[6] = StringDecoderH2.unscramble("",(byte) 25,67);
                        encryptedStrings7[7] = StringDecoderE2.unscramble("",(byte) 25,67);
                        break;
                    case 2:
                        encryptedStrings7[0] = CipherStrings.decode("",(byte) 25,65);
                        break;
                    case 4:
                        encryptedStrings7[0] = StringDecoderG.unscramble("",(byte) 25,67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unwrapped; the throw keyword only lets
            // the compiler treat the block as ending here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A null label is accepted; getLabel2 then substitutes a decrypted default.
     */
    public EncryptedStringHolder(String label) {
        this.label = label;
    }

    @Override
    public boolean isEnabled() {
        boolean result = flagA2 != 0;
        return result;
    }

    @Override
    public boolean isNoisy() {
        boolean result = flagC != 0;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The result depends only on flagB; obj is never examined.
        boolean result = flagB != 0;
        return result;
    }

    @Override
    public String getLabel() {
        // Delegates so that getSuffix, write and getTypeId share the same null handling as this
        // method.
        return getLabel2();
    }

    public String getLabel2() {
        // A null label falls back to the string at offsetA, index 2, decrypted with keyN as its
        // seed.
        String result = label != null ? label : invokeCell7((int) (offsetA), (long) (keyN));
        return result;
    }

    public String getDescription() {
        return invokeCell8((int) (offsetD), (long) (keyM ^ keyJ));
    }

    @Override
    public String getPrefix() {
        // offsetC reverses the three high bits to the three low bits, so this reads index 7.
        return invokeCell0((int) (offsetC), (long) (keyH ^ keyG));
    }

    @Override
    public String getSuffix() {
        // Concatenates a decrypted prefix, the effective label and offsetH cast to a single char.
        return invokeCell1((int) (offsetE), (long) (keyD ^ keyK)) + getLabel2() +
                (char) (offsetH);
    }

    @Override
    public void write(DataOutputStream os) {
        // Always throws; the message places the effective label between two decrypted strings.
        throw new RuntimeException(invokeCell2((int) (reversedZero & maskA), (long) (keyI)) + getLabel2() +
                invokeCell3((int) (offsetB), (long) (keyB ^ keyA)));
    }

    @Override
    public int getTypeId() {
        // Always throws an Error rather than an exception, with the label embedded the same way as
        // in write.
        throw new Error(invokeCell5((int) (offsetG), (long) (keyL ^ keyC)) + getLabel2() +
                invokeCell6((int) (offsetF), (long) (keyE ^ keyF)));
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 0x29 term and the fixed constant are mixed into every seed, so the caller's long is
        // not itself the key.
        long keyBits = seed ^ (0x29L) ^ (0xad48e16013f8c72dL);
        // Decryption runs only on a cache miss; later calls with the same index return the stored
        // string without touching the cipher.
        if (decryptedStrings5[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                // A failed cipher or key factory lookup surfaces as an unchecked exception whose
                // message comes from a decoder call.
                throw new RuntimeException(StringDecoderJ.deobfuscate("",(byte) 51,68));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyBits << (i * 8) >>> 56);
            }
            // Key and IV are rebuilt on every miss, because each call may bring a different seed.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            // Base64 decoding comes first, then block decryption, then UTF-8 decoding of the
            // plaintext bytes.
            decryptedStrings5[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings7[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings5[index];
    }

    // Bootstrap method linking each call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String methodName, MethodType methodType) {
        try {
            // The target's name comes from a one-byte array and its descriptor from a decoder
            // call; asType adapts the handle to the requested methodType, which lets the exact
            // type check in IndyLinkage.site pass.
            return new MutableCallSite(callerLookup.findStatic(EncryptedStringHolder.class,
                    new String(new byte[]{(byte) (0x61)}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB2.unscramble("",(byte) 121,67),
                            EncryptedStringHolder.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // A lookup failure is rethrown with the requested name and type in the message and the
            // original exception as cause.
            throw new RuntimeException(StringDecoderEpsilon.decrypt("",(byte) 121,66) + methodName + StringDecoderC2.unscramble("",(byte) 121,67) + methodType.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable escapes without a
     * throws clause; the declared return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeCell0(int offset, long key) {
      // Cell 0 holds this helper's call site; cell 1 is kept for the bootstrap handle, so the
      // other helpers use higher cells.
      IndyLinkage linked = IndyLinkage.cells.get(0);
      if (linked == null)
         try {
            // bootstrap uses the name argument only in its error message; invokeType fixes the
            // site at (int, long) returning String.
            linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so every later call rethrows the same error
            // instead of retrying.
            linked = IndyLinkage.keep(0, null, error);
         }

      try {
         // invokeExact needs the static types to match exactly, an int, a long and a String cast
         // result, as declared by invokeType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, unchanged and unwrapped.
         throw IndyLinkage.pass(thrown);
      }
   }
    private static MethodHandle bootstrapHandle() {
      // Cell 1 is shared by all helpers, so the bootstrap method handle is stored once.
      IndyLinkage linked = IndyLinkage.cells.get(1);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(
               1, MethodHandles.lookup().findStatic(EncryptedStringHolder.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // Reflection exceptions are converted to the matching LinkageError before caching.
            linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, null, error);
         }

      // Throws the cached error if the lookup failed.
      return (MethodHandle)linked.get();
   }
   /**
    * Matches bootstrap's signature: Lookup, String and MethodType in, Object out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters;
      return MethodType.methodType(
         Object.class, parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}
      );
   }
    private static MethodType invokeType() {
      Class<?>[] parameters;
      return MethodType.methodType(
         String.class, parameters = new Class[]{int.class, long.class}
      );
   }

    private static String invokeCell1(int offset, long key) {
      // Same pattern as invokeCell0, using cell 2.
      IndyLinkage linked = IndyLinkage.cells.get(2);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }
    private static String invokeCell2(int offset, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(3);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(3, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

    /**
     * Uses cell 4; cell numbers follow the order of the helpers rather than the digits in their
     * names.
     */
    private static String invokeCell3(int offset, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(4);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(4, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

    private static String invokeCell5(int offset, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(5);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(5, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

    private static String invokeCell6(int offset, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(6);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(
               6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null
            );
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(6, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

    private static String invokeCell7(int offset, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(7);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(7, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

    private static String invokeCell8(int offset, long key) {
      IndyLinkage linked = IndyLinkage.cells.get(8);
      if (linked == null)
         try {
            linked = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(8, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

    /**
     * Holds either a successfully created value or the LinkageError raised while creating it, one
     * entry per cell.
     */
    private static final class IndyLinkage {
      /**
       * Nine cells: 0 and 2 to 8 for call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(9);
      final Object  value;
      final LinkageError  error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first store for a cell wins; a thread that loses the race gets the winner's
         // entry from the get below, so all callers share one value.
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null)
            throw this.error;
         else
            return this.value;
      }

      /**
       * arguments[2] must be the expected MethodType, since the returned site's target type is
       * compared against it.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite)
               if (((CallSite)made).getTarget().type().equals(arguments[2]))
                  return made;
               else
                  throw new WrongMethodTypeException();
            else
               throw new ClassCastException();
         } catch (Error error) {
            // Errors pass through as they are; any other throwable becomes a BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap that returns a value rather than a call site, then converts the result to
       * the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first; anything else is rejected
            // before the bootstrap runs.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            else
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflection failure to the LinkageError the JVM raises for the same problem, reusing
       * an existing LinkageError cause when there is one.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError)
            return (LinkageError)thrown.getCause();
         else {
            // Starts from the general IncompatibleClassChangeError; the checks below narrow it for
            // access, missing-method and missing-field failures.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
               error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
               error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
               error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original exception's own cause when present, so the chain points at
            // the root failure.
            error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as sneakyThrow, kept inside the nested class for its own callers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
