/*
 * Resolves and serves this packet's site key through a lazily built invokedynamic-style call site,
 * and caches strings decrypted on demand. The static initializer sets the numeric fields,
 * allocates the string arrays and fills the encrypted table before any lookup runs. siteKey calls
 * callSite, which links the bootstrap method c once through Linkage; c returns a MutableCallSite
 * aimed at a static method of this class, and the linked target decrypts an entry and caches it.
 * Linkage results, including failures, are kept in a shared two-slot atomic array, so each cell is
 * resolved at most once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.CipherStringDecoderE;

import java.io.DataOutputStream;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class LinkedPayload extends AbstractPacket {

   /**
    * Read only by isReady, where any nonzero value means ready; the static initializer sets it to
    * 1.
    */
   private static int readyFlag;
   private static int decryptedCount;
   /**
    * Base64 ciphertexts, indexed by the same position as decryptedStrings, which caches each
    * plaintext once a decrypts it.
    */
   private static String[] encryptedStrings;
   private static long keySeed;
   private static String[] decryptedStrings;
   private static int encryptedCount;
   /**
    * The pair is combined by XOR in siteKey to form the seed passed to the call site.
    */
   private static long siteKeyBase;
   private static long siteKeyMask;
   /**
    * Reversing zero gives zero, so this selects slot 0, the only slot in both string arrays.
    */
   private static int siteIndex = Integer.reverse(0);
   private static int typeId;

   @Override
   public String siteKey() {
      // The seed goes through the linked call site to the decrypting target together with the
      // index; the first call pays for linking and decryption, and later calls return the cached
      // string.
      return callSite(siteIndex, siteKeyBase ^ siteKeyMask);
   }

   @Override
   public int getType() {
      return typeId;
   }

   // Bootstrap method for the invokedynamic call site; looked up by name
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The name argument is used only in the failure message; the target is found by the one-byte
      // name and the descriptor below, and asType adapts it to the requested site type.
      try {
         byte b0 = 97;
         Class<?> declaringClass = LinkedPayload.class;
         String s = new String(new byte[]{b0}, java.nio.charset.StandardCharsets.UTF_8);
         // Passing this class's loader lets class names in the descriptor resolve.
         MethodType typeA = MethodType.fromMethodDescriptorString(
                 StringDecoderE.decode("\u0507\u0529\u052b\u050b\u052f\u054e\u0546\u055c\u0548\u0517\u0555\u054b\u0559\u0553\u051c\u0541\u0563\u0562\u055a\u0560\u055a\u052f",
                         (byte) 35, 70),
                 LinkedPayload.class.getClassLoader()
         );
         MethodHandle mhA = lookup.findStatic(declaringClass, s, typeA);
         // The call site's target type must equal the requested type, because Linkage.site rejects
         // any mismatch with WrongMethodTypeException.
         return new MutableCallSite(mhA.asType(type));
      } catch (Exception e) {
         // Any lookup or descriptor failure becomes an unchecked exception that includes the site
         // name and type.
         throw new RuntimeException(
                 StringTableA.decode("\u0128\u0135\u0134\u00f7\u0137\u0133\u012e\u0137\u0142\u0131\u00fe\u0131\u013f\u0146\u013c\u0136\u0144\u014a\u0106\u013b\u013a\u014a\u014f\u013f\u0145\u013f\u010e\u014e\u0143\u0156\u0112\u0497\u0499\u049a\u0482\u049e\u0491\u04b0\u049f\u048c\u0488\u0128",
                         (byte) 35, 66) + name
                         + StringDecryptorP.decode("\u0458", (byte) 35, 68)
                         + type.toString(),
                 e);
      }
   }

   static {
      siteKeyBase = Long.reverse(8895232167396600095L);
      siteKeyMask = Long.reverse(6485183463413514240L);
      typeId = Integer.reverse(0);
      // Integer.reverse mirrors the bits, so -2147483648, where only bit 31 is set, becomes 1 with
      // only bit 0 set; the two counts below come out as 1 in the same way.
      readyFlag = Integer.reverse(-2147483648);
      decryptedCount = Integer.reverse(-2147483648);
      encryptedCount = Integer.reverse(-2147483648);
      // Both arrays have length 1, so any position other than 0 throws
      // ArrayIndexOutOfBoundsException.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];

      // This must run after the arrays are allocated, because initTables writes into
      // encryptedStrings[0].
      initTables();
   }

   @Override
   public void writeTo(DataOutputStream stream) throws IOException {
      writeBody(stream);
   }

   @Override
   public boolean isReady() {
      return readyFlag != 0;
   }

   private static void initTables() {
      try {

         // Initialize cipher
         keySeed = -534043520509653282L;
         // The DES key material is this XOR result, split into bytes below.
         long xorShiftKey = keySeed ^ 0xdf01e411bd464555L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (40 + 29),
                 (byte) (47 + 36), 47, (byte) (58 + 9), (byte) (61 + 5), (byte) (62 + 5), (byte) (2 + 45),
                 (byte) (57 + 23), (byte) (45 + 30), (byte) (55 + 12), (byte) (22 + 61), 53, (byte) (65 + 15),
                 (byte) (43 + 54), (byte) (24 + 76), (byte) (71 + 29), (byte) (12 + 93), (byte) (108 + 2),
                 (byte) (81 + 22)}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(
                 new String(new byte[]{(byte) (30 + 38), 69, 83}, StandardCharsets.UTF_8)
         );
         // Key bytes are the big-endian bytes of the derived long
         byte[] k = new byte[8];
         k[0] = (byte) (xorShiftKey >>> 56);
         // Shifting left by 8*i and then right by 56 isolates byte i; for 0x0102030405060708 this
         // yields 1 through 8.
         for (int i = 1; i < 8; i++)
            k[i] = (byte) (xorShiftKey << i * 8 >>> 56);
         // DESKeySpec takes the first 8 bytes as the key, and the IV is eight zero bytes.
         cipher.init(Cipher.DECRYPT_MODE,
                 factory.generateSecret(new DESKeySpec(k)),
                 new IvParameterSpec(new byte[8])
         );
         // With count at 1, the loop body runs once with i equal to 0, so case 0 is the one that
         // fills the table.
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  // The decoded text is the Base64 ciphertext that a later decodes and decrypts.
                  encryptedStrings[0] = StringDecoderQ.decode(
                          "\u054a\u055b\u0577\u0546\u054e\u056b\u053e\u0562\u053a\u0557\u0565\u054a",
                          (byte) 111, 67);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderD.decode(
                          "\u0537\u0572\u0565\u056a\u0574\u0560\u054a\u0560\u0561\u057f\u0574\u0563\u057f\u0561\u0575\u0547\u0568\u0549\u0583\u058c\u055d\u058e\u0555\u0556",
                          (byte) 111, 68);
                  break;
               case 2:
                  encryptedStrings[0] = ErrorMessages.decode(
                          "\u0195\u01b6\u01b0\u01d0\u01a7\u01d9\u01b3\u01b6\u01ab\u01ba\u01ca\u01ad\u01d5\u01b8\u019a\u01b6\u01cf\u01df\u019f\u01b1\u01c1\u01d9\u01b0\u01b1",
                          (byte) 111, 65);
                  break;
               case 4:
                  encryptedStrings[0] = CipherStringDecoderE.decode(
                          "\u01b7\u01af\u01cb\u01b7\u0198\u01af\u01ab\u01ac\u01ba\u01d4\u01db\u01b7\u01b7\u019d\u01b8\u01d0\u01c7\u01b6\u01d9\u01b2\u01d5\u01c7\u01d4\u01ad\u01d9\u01d8\u01c8\u01e6\u01cf\u01ae\u01ca\u01d3",
                          (byte) 111, 66);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable t) {
         // Any failure, including checked ones, escapes the static initializer unchanged and stops
         // the class from initializing.
         throw rethrow(t);
      }
   }

   // Decrypts and caches a string; looked up by name from the bootstrap method
   private static String a(
           int position, long base
   ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends only on base; the extra 0x5a term makes it differ from the key built in
      // initTables for the same input.
      final long xorShiftKey = base ^ 0x5aL ^ 0xdf01e411bd464555L;
      // A non-null entry is returned without building a cipher, so decryption happens once per
      // position.
      if (decryptedStrings[position] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (28 + 41),
                    (byte) (70 + 13), (byte) (16 + 31), (byte) (39 + 28), (byte) (30 + 36), (byte) (24 + 43), 47,
                    (byte) (17 + 63), (byte) (46 + 29), (byte) (37 + 30), (byte) (78 + 5), 53, (byte) (26 + 54),
                    (byte) (58 + 39), (byte) (84 + 16), (byte) (93 + 7), (byte) (51 + 54), (byte) (98 + 12),
                    (byte) (101 + 2)}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(
                    new String(new byte[]{68, (byte) (39 + 30), (byte) (36 + 47)}, StandardCharsets.UTF_8)
            );
         } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderG.decode("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u0509\u0508\u0518\u051d\u050d\u0513\u050d\u04dc\u051c\u0511\u0524\u04e0\u0865\u0867\u0868\u0850\u086c\u085f\u087e\u086d\u085a\u0856",
                            (byte) 74, 67));
         }
         byte[] k = new byte[8];
         k[0] = (byte) (xorShiftKey >>> 56);
         for (int i = 1; i < 8; i++)
            k[i] = (byte) (xorShiftKey << i * 8 >>> 56);
         cipher.init(
                 Cipher.DECRYPT_MODE,
                 factory.generateSecret(new DESKeySpec(k)),
                 new IvParameterSpec(new byte[8])
         );
         // Base64 decoding comes before decryption; malformed text throws
         // IllegalArgumentException, and a wrong key or bad padding surfaces as
         // BadPaddingException to the caller.
         decryptedStrings[position] = new String(
                 cipher.doFinal(
                         Base64.getDecoder().decode(encryptedStrings[position])
                 ),
                 StandardCharsets.UTF_8
         );
      }

      return decryptedStrings[position];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The generic cast is erased and never checked, so checked throwables pass through as if
      // unchecked; the return type lets callers write throw rethrow(t).
      throw (T) t;
   }

   private static String callSite(int index, long seed) {
      // Cell 0 holds the linked CallSite or the error from linking it.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // This mirrors the JVM's bootstrap call: lookup, site name and site type, with the
            // bootstrap handle taken from cell 1.
            linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            // The error is cached, so every later call rethrows it without trying to link again.
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call shape to match (int,long)String exactly; the primitive
         // arguments and the String cast supply that shape.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      }
      catch (Throwable f) {
         // Exceptions from the target, checked ones included, propagate unwrapped.
         throw Linkage.pass(f);
      }
   }

   private static MethodHandle linkHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Finds c with the bootstrap signature, which is why c takes Lookup, String and
            // MethodType and returns Object.
            linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(LinkedPayload.class, "c", bootstrapType()),
                    null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures become the LinkageError subtype a JVM would raise, so they can
            // be cached like linkage errors.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      // Throws the cached error if resolution failed.
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType siteType() {
      return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
   }

   private static final class Linkage {
      /**
       * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
      final Object value;
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result, so racing threads all return the same
         // Linkage, even one that records a failure.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every access rather than retried.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle handle, Object... payload) {
         try {
            Object out = handle.invokeWithArguments(payload);
            if (!(out instanceof CallSite)) throw new ClassCastException();
            CallSite callSite = (CallSite) out;
            // payload[2] is the requested MethodType, so the target must match it exactly.
            if (!callSite.getTarget().type().equals(payload[2])) throw new WrongMethodTypeException();
            return out;
         }
         catch (Error bootstrapError) {
            throw bootstrapError;
         }
         catch (Throwable bootstrapThrowable) {
            // Errors pass through unchanged, and any other throwable is wrapped as
            // BootstrapMethodError, as JVM linkage does.
            throw new BootstrapMethodError(bootstrapThrowable);
         }
      }

      static Object constant(MethodHandle handle, Object... payload) {
         try {
            // Requires a handle whose first of at least two parameters is a Lookup; the identity
            // handle on the payload[2] class then casts the result to that type.
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) payload[2]).invoke(handle.invokeWithArguments(payload));
         }
         catch (Error bootstrapError) {
            throw bootstrapError;
         }
         catch (Throwable bootstrapThrowable) {
            throw new BootstrapMethodError(bootstrapThrowable);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         LinkageError out;
         if (error.getCause() instanceof LinkageError) {
            // An existing LinkageError cause is returned as it is, without wrapping.
            return (LinkageError) error.getCause();
         }
         // This is the default; the checks below replace it with the more specific error when the
         // exception type matches.
         out = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            out = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            out = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            out = new NoSuchFieldError(error.getMessage());
         }
         // The cause is the original exception's cause when there is one, and otherwise the
         // exception itself.
         out.initCause(error.getCause() == null ? error : error.getCause());
         return out;
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         // Same unchecked rethrow as the outer rethrow, used for exceptions thrown by the
         // call-site target.
         throw (T) error;
      }
   }
}
