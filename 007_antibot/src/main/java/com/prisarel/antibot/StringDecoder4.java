/*
 * Acts as a ThreeStageRouter stage that hands back its first element only for the exact
 * CaptchaPart it was built with, and throws otherwise. The exception text is assembled from two
 * encrypted, Base64-encoded strings. The static block sizes both string tables and calls
 * initStrings to fill the encoded slots. Each fragment is fetched through a lazily linked call
 * site whose target is looked up in this class at link time and is passed an int code and a long
 * mask. CallSiteCache keeps the two sites and the shared bootstrap handle in three atomic cells,
 * so linking, or its failure, happens once and is then replayed.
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

public class StringDecoder4 extends ThreeStageRouter {
   /**
    * Base64 ciphertexts, indexed by the same value as decodedStrings and filled by initStrings.
    */
   private static String[] encodedStrings;
   private static long maskF;
   private static long keySeed;
   /**
    * Reverses to 0, the first table slot.
    */
   private static int codeA = Integer.reverse(0);
   private static long maskD;
   /**
    * Plaintext cache; a slot stays null until a() decrypts it.
    */
   private static String[] decodedStrings;
   private final CaptchaPart context;
   private static long codeB = Long.reverse(3253531202676250692L);
   private static int codeE;
   /**
    * Integer.reverse moves bit 30 of 1073741824 to bit 1, giving 2.
    */
   private static int decodedSize;
   /**
    * Rotates right by 13: shift counts 109 and -109 reduce to 13 and 19 mod 32, so 16384 (bit 14)
    * becomes 2 while the left shift overflows to 0, giving 2, the same as decodedSize.
    */
   private static int encodedSize;

   static {
      maskD = Long.reverse(5620492334958379008L);
      maskF = Long.reverse(7144641280724359236L);
      // Reverses to 1, the second table slot.
      codeE = Integer.reverse(Integer.MIN_VALUE);
      decodedSize = Integer.reverse(1073741824);
      encodedSize = 16384 >>> 109 | 16384 << ~109 + 1;
      // Both arrays must exist before initStrings writes into encodedStrings, which is why they
      // are allocated first.
      decodedStrings = new String[decodedSize];
      encodedStrings = new String[encodedSize];
      initStrings();
   }

   @Override
   @Nullable
   public VarIntSerializable select(CaptchaPart part) {
      // Compares by identity rather than equals, so only the very instance given to the
      // constructor passes.
      if (part != this.context) {
         // The message joins two decrypted fragments with the rejected part and the expected
         // context.
         throw new IllegalStateException(decryptSiteA(codeA, codeB ^ maskD) + part + decryptSiteB(codeE, maskF) + this.context);
      } else {
         return super.first;
      }
   }

   public StringDecoder4(VarIntSerializable first, CaptchaPart context) {
      // Only the first router slot is used here; the other two stay null.
      super(first, null, null);
      this.context = context;
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int hash, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's seed is XORed with two fixed values before key bytes are taken from it, so a
      // given seed always yields the same key.
      seed ^= '\u0072';
      seed ^= 0xd6b64455e75284b9L;
      // Only the first call for an index decrypts; later calls return the cached string.
      if (decodedStrings[hash] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any lookup failure becomes an unchecked RuntimeException, so callers never see the
            // checked lookup exceptions.
            throw new RuntimeException(EncodedStringTable3.C("", (byte)38, 67));
         }

         byte[] keyBytes = new byte[8];
         // Key bytes are the seed in big-endian order: for 0x0102030405060708, byte 0 is 0x01 and
         // the loop's shift left by 8*i then right by 56 picks 0x02 through 0x08.
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with a fresh eight-byte IV array.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes, decrypted in one doFinal call and read as UTF-8;
         // an index outside 0 or 1 throws ArrayIndexOutOfBoundsException since both tables hold
         // two slots.
         decodedStrings[hash] = new String(cipher.doFinal((byte[])Base64.getDecoder().decode(encodedStrings[hash])), StandardCharsets.UTF_8);
      }

      return decodedStrings[hash];
   }

   private static void initStrings() {
      try {
         keySeed = 2457650965402838196L;
         // Derives the key the same way a() does, from a fixed seed.
         long seed = keySeed ^ 0xd6b64455e75284b9L;

         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] bytes = new byte[8];
         bytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            bytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

         // With count at 1 the loop body runs once, so only case 0 fills both slots.
         int count = 1;
         for(int i = 0; i < count; ++i) {
            switch(i) {
            case 0:
               encodedStrings[0] = EncodedStringTable5.F("", (byte)53, 70);
               encodedStrings[1] = PoolTexts.A("", (byte)53, 65);
               break;
            case 1:
               encodedStrings[0] = CipherErrors.A("", (byte)53, 65);
               encodedStrings[1] = EncodedStringTable10.A("", (byte)53, 65);
               break;
            case 2:
               encodedStrings[0] = EncodedStringTable4.A("", (byte)53, 65);
               break;
            case 4:
               encodedStrings[0] = EncodedStringTable4.B("", (byte)53, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the original Throwable on unchanged, checked ones included, with no
         // wrapper added here.
         throw rethrow(thrown);
      }
   }

   private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type) {
      try {
         // Finds a static method of this class by a name built from a byte array and a descriptor
         // read from another table, adapts it to the requested type with asType, and wraps it in a
         // MutableCallSite.
         return new MutableCallSite(l.findStatic(StringDecoder4.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable11.F("", (byte)21, 70), StringDecoder4.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The failure message carries the requested site name and type.
         throw new RuntimeException(StringCipherG.B("", (byte)21, 66) + name + PoolTexts.E("", (byte)21, 69) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so a checked Throwable is rethrown as is while the declared
      // return type lets callers write throw rethrow(...).
      throw (T) thrown;
   }

   private static String decryptSiteA(int code, long mask) {
      // Cell 0 holds this site; a null cell means it has not been linked yet.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            Object[] arguments = new Object[]{MethodHandles.lookup(), "", decryptSiteType()};
            CallSite site = (CallSite)CallSiteCache.site(bootstrapHandle(), arguments);
            // keep may return another thread's entry if that thread stored first.
            linked = CallSiteCache.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            // A linking error is cached, so every later call rethrows the same error instead of
            // retrying.
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the call to match (int,long)String exactly, which site() has
         // already checked against decryptSiteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, mask);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle shared by both decrypt sites.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(StringDecoder4.class, "", bootstrapType());
            linked = CallSiteCache.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to the matching LinkageError before caching.
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSiteB(int code, long mask) {
      // Works like decryptSiteA but uses cell 2, so each message fragment links its own site.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            Object[] arguments = new Object[]{MethodHandles.lookup(), "", decryptSiteType()};
            CallSite site = (CallSite)CallSiteCache.site(bootstrapHandle(), arguments);
            linked = CallSiteCache.keep(2, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, mask);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, each kept once per cell
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null lets only the first entry stick; re-reading the cell hands that
         // winner to every caller.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is thrown again on each access.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            // The result must be a CallSite whose target type equals the requested type in
            // args[2]; otherwise linking fails.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, while any other throwable becomes a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Accepts only bootstraps with at least two parameters, the first a Lookup, and passes
            // the result through an identity handle for the class in args[2], which casts it to
            // that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cnfe) {
         // A cause that is already a LinkageError is returned as is.
         if (cnfe.getCause() instanceof LinkageError) {
            return (LinkageError)cnfe.getCause();
         } else {
            // Defaults to IncompatibleClassChangeError, then switches to the Error that matches
            // the exception's kind.
            IncompatibleClassChangeError icce = new IncompatibleClassChangeError(cnfe.getMessage());
            if (cnfe instanceof IllegalAccessException) {
               icce = new IllegalAccessError(cnfe.getMessage());
            }

            if (cnfe instanceof NoSuchMethodException) {
               icce = new NoSuchMethodError(cnfe.getMessage());
            }

            if (cnfe instanceof NoSuchFieldException) {
               icce = new NoSuchFieldError(cnfe.getMessage());
            }

            ((LinkageError)icce).initCause(cnfe.getCause() == null ? cnfe : cnfe.getCause());
            // The returned error carries the original exception, or its cause, as its cause.
            return (LinkageError)icce;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Rethrows unchecked in the same way as the outer rethrow.
         throw (T) thrown;
      }
   }
}
