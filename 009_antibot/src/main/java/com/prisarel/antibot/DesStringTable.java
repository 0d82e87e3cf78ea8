/*
 * Serves as a bot check that picks a handler from a HandlerChain for a VersionContext, holds page
 * source, size and count settings, and keeps a table of Base64 DES-encrypted strings that are
 * decoded on demand. The static block sizes both string arrays and fills the encrypted one before
 * any instance exists. When resolve finds no handler, it gets its exception message from
 * linkCallSite, which builds a MutableCallSite once through linkHandle and bootstrap and then
 * calls a(int, long). That method derives an 8-byte DES key from the seed, decrypts the entry once
 * and caches it. CallLinkage stores each linked result, or its linkage error, in one of two atomic
 * slots so that later calls see the same outcome.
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

public class DesStringTable implements BotCheck {

   /**
    * Set by initStrings, which XORs it with a constant to form the seed for the table key.
    */
   private static long desKey;
   /**
    * Cache of plain strings by index; a null slot means a(int, long) has not yet decrypted that
    * index.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 text of each encrypted entry, read by a(int, long) at the same index.
    */
   private static String[] encryptedStrings;
   private static int decryptedCount;
   private static int encryptedCount;

   /**
    * Source of handlers for resolve; the other three fields are only stored here and returned by
    * the getters.
    */
   private final HandlerChain registry;
   private final PageSource source;
   private final int pageSize;
   private final int pageCount;

   static {
      // keyHigh and keyMask are assigned here although they are declared further down; resolve
      // XORs the two to form the seed it passes to linkCallSite.
      keyHigh = Long.reverse(5717056666610588320L);
      keyMask = Long.reverse(2161727821137838080L);
      decryptedCount = Integer.reverse(Integer.MIN_VALUE);
      encryptedCount = (536870912 >>> 189 | 536870912 << -189) & ~0;
      // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
      // and a(int, long) indexes decryptedStrings.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   private static long keyHigh;
   private static long keyMask;
   /**
    * Static initializers run in source order, so this runs after the static block above; resolve
    * uses it as the table index for its error message.
    */
   private static int stringIndex = Integer.reverse(0x00000000);

   public DesStringTable(HandlerChain registry,
                         PageSource source,
                         int pageSize,
                         int pageCount) {
      this.registry = registry;
      this.source = source;
      this.pageSize = pageSize;
      this.pageCount = pageCount;
   }

   public PageSource getSource() {
      return source;
   }

   public int getPageCount() {
      return pageCount;
   }

   public int getPageSize() {
      return pageSize;
   }

   public VarIntSized resolve(VersionContext ctx) {
      // A null handler means nothing matched ctx; the thrown message is fetched from the string
      // table rather than written inline.
      VarIntSized hit = registry.selectHandler(ctx);
      if (hit == null) {
         throw new IllegalArgumentException(
            linkCallSite(stringIndex, keyHigh ^ keyMask)
         );
      }
      return hit;
   }

   // Fills the encrypted string table; entries are decrypted lazily by a(int, long).
   private static void initStrings() {
      try {
         desKey = 385718020527942386L;
         // a(int, long) XORs in the same constant, so both places build their keys the same way.
         long seed = desKey ^ 0xfd6aa754d529ef42L;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         // Key bytes are taken big-endian: shifting left by 8i drops the i higher bytes and >>> 56
         // keeps the next one, so for i = 1, seed << 8 >>> 56 yields the second-highest byte of
         // the seed.
         key[0] = (byte) (seed >>> 56);
         for (int i = 1; i < 8; i++) {
            key[i] = (byte) (seed << (i * 8) >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // The switch picks a decoder for each loop index; with total at 1, only case 0 runs.
         int total = 1;
         for (int idx = 0; idx < total; idx++) {
            switch (idx) {
               case 1:
                  encryptedStrings[0] = StringDecoderA3.decode("", (byte) 33, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderC4.decode("", (byte) 33, 65);
                  break;
               case 0:
                  encryptedStrings[0] = StringDecoderE.decode("", (byte) 33, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder2.decode("", (byte) 33, 66);
                  break;
            }
         }
      } catch (Throwable ex) {
         // rethrow lets checked exceptions leave without being declared; the JVM then reports any
         // non-Error throwable as a class initialization error.
         throw rethrow(ex);
      }
   }

   /**
    * T is erased, so the cast is unchecked and the throwable leaves unchanged; the
    * RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Slot 0 caches the call site built from linkHandle's bootstrap handle on the first call; if
    * linking fails, the LinkageError is stored instead, so later calls rethrow that same error
    * from get().
    */
   private static String linkCallSite(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the static types to be exactly (int, long) returning String, which is
         // why the cast sits directly on the call.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // pass rethrows the target's checked crypto exceptions unwrapped.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle to the bootstrap method; failure turns a
    * ReflectiveOperationException from the lookup into the matching LinkageError before it is
    * stored.
    */
   private static MethodHandle linkHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1,
                  MethodHandles.lookup().findStatic(DesStringTable.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Must match a(int, long) exactly, because site() rejects a call site whose target type differs
    * from this one.
    */
   private static MethodType decryptType() {
      Class<?>[] params = {int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   /**
    * Matches the signature of bootstrap, the method that linkHandle looks up with findStatic.
    */
   private static MethodType bootstrapType() {
      Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   /**
    * Finds a static method of this class, adapts it with asType to the requested type and wraps
    * it, so the call site's target has exactly that type.
    */
   private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType type) {
      try {
         return new MutableCallSite(lk.findStatic(DesStringTable.class,
               new String(new byte[] {97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderA4.decode("", (byte) 83, 65),
                     DesStringTable.class.getClassLoader())).asType(type));
      } catch (Exception ex) {
         // Any lookup failure is rethrown with the requested name and type in its message.
         throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 83, 66) + name + StringDecoderB2.decode("", (byte) 83, 69) + type.toString(), ex);
      }
   }

   // Looked up by the name "a" from the bootstrap method.
   private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's seed is mixed with 0x78 and the constant from initStrings; the key bytes
      // below come from this mixed value in the same big-endian way.
      long mixed = seed ^ 0x78L ^ 0xfd6aa754d529ef42L;
      // Each index is decrypted only while its slot is null; two threads calling first may both
      // decrypt it, but both write the same string.
      if (decryptedStrings[idx] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderA5.decode("", (byte) 30, 69));
         }
         byte[] key = new byte[8];
         key[0] = (byte) (mixed >>> 56);
         for (int i = 1; i < 8; i++) {
            key[i] = (byte) (mixed << (i * 8) >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes, DES-decrypted and read as UTF-8; an index outside
         // the arrays throws ArrayIndexOutOfBoundsException.
         decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[idx];
   }

   private static final class CallLinkage {

      /**
       * Slot 0 holds the call site from linkCallSite and slot 1 the bootstrap handle from
       * linkHandle.
       */
      private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

      private final Object value;
      private final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int slot, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result, and a thread that loses the race returns
         // the winner's entry, so all callers share one outcome.
         cells.compareAndSet(slot, null, new CallLinkage(value, error));
         return cells.get(slot);
      }

      static LinkageError failure(ReflectiveOperationException ex) {
         // A LinkageError already behind the reflective exception is reused; otherwise the closest
         // error type is chosen, so a NoSuchMethodException, for example, becomes a
         // NoSuchMethodError.
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError) ex.getCause();
         }
         LinkageError replacement = new IncompatibleClassChangeError(ex.getMessage());
         if (ex instanceof IllegalAccessException) replacement = new IllegalAccessError(ex.getMessage());
         if (ex instanceof NoSuchMethodException) replacement = new NoSuchMethodError(ex.getMessage());
         if (ex instanceof NoSuchFieldException) replacement = new NoSuchFieldError(ex.getMessage());
         replacement.initCause(ex.getCause() == null ? ex : ex.getCause());
         return replacement;
      }

      static Object site(MethodHandle handle, Object... args) {
         try {
            // Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose
            // target type equals args[2], the requested type.
            Object value = handle.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return value;
         } catch (Error ex) {
            throw ex;
         } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }

      static Object constant(MethodHandle handle, Object... args) {
         try {
            // Requires a handle with at least two parameters whose first is a Lookup; its result
            // then goes through an identity handle of the class in args[2], which casts it to that
            // type.
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
         } catch (Error ex) {
            throw ex;
         } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }

      Object get() {
         // A stored error is thrown on every get, so a failed link fails the same way each time.
         if (error != null) {
            throw error;
         }
         return value;
      }

   }

}
