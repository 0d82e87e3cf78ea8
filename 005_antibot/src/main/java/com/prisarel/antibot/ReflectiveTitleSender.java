/*
 * Delivers titles to a player by building a title packet through a five-argument constructor found
 * by reflection and passing it to a Player method found by name; when both texts are empty it
 * clears the title instead. Every class name, method name, default text and error-message part is
 * a string produced at run time. Each helper such as packetClassName links a call site once
 * through a bootstrap handle, then invokes its target with a slot number and a key. That target
 * decrypts the Base64 text at that slot and caches the plaintext in Cipher_. The static
 * initializer must fill ciphered_content before any helper runs, and linked call sites are cached
 * per helper in CallSiteLinkage.cells.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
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
 * Sends titles by reflectively building a title packet object and passing it
 * to a method looked up on {@link Player}.
 */
public class ReflectiveTitleSender implements BotAction {
   /**
    * Resolved once in the constructor; its parameters are (String, String, int, int, int) in the
    * order sendAction passes title, subtitle and the three timings.
    */
   private final Constructor<?> titleConstructor;
   /**
    * Player method taking a single argument of the packet class, invoked with each freshly built
    * packet.
    */
   private final Method playerTitleMethod;

   /**
    * Both reflective members are resolved here rather than on each send, so an absent class or
    * member surfaces as ClassNotFoundException or NoSuchMethodException at construction.
    */
   public ReflectiveTitleSender() throws ClassNotFoundException, NoSuchMethodException {
      // Each string helper gets a slot number and a key built as the XOR of two bit-reversed
      // constants; slots 0 to 4 use this same expression, while slot 5 uses a different one.
      Class packetTitleClass = Class.forName(packetClassName(0,
            Long.reverse(3424614204662754949L) ^ Long.reverse(-2017612633061982208L)));
      // Integer.TYPE selects primitive int parameters, so a constructor declaring Integer wrappers
      // would not match.
      this.titleConstructor = packetTitleClass.getConstructor(String.class, String.class,
            Integer.TYPE, Integer.TYPE, Integer.TYPE);
      this.playerTitleMethod = Player.class.getMethod(
            sendMethodName(1,
                  Long.reverse(3424614204662754949L) ^ Long.reverse(-2017612633061982208L)),
            packetTitleClass);
   }

   @Override
   public void sendAction(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
      // A null title or subtitle throws NullPointerException here; two empty texts mean there is
      // nothing to show, so the title is cleared rather than sent.
      if (title.isEmpty() && subtitle.isEmpty()) {
         this.kick(player);
      } else {
         // When only one part is empty, it is replaced by a default text from slot 2 or slot 3.
         if (title.isEmpty()) {
            title = defaultTitle(2,
                  Long.reverse(3424614204662754949L) ^ Long.reverse(-2017612633061982208L));
         }
         if (subtitle.isEmpty()) {
            subtitle = defaultSubtitle(3,
                  Long.reverse(3424614204662754949L) ^ Long.reverse(-2017612633061982208L));
         }
         Object packet = null;
         try {
            // The int timings are boxed for newInstance and unboxed again to match the primitive
            // parameters.
            packet = this.titleConstructor.newInstance(title, subtitle, fadeIn, stay, fadeOut);
            this.playerTitleMethod.invoke(player, packet);
         } catch (ReflectiveOperationException reflectiveException) {
            // Reflection failures, including an InvocationTargetException from the Player method,
            // become an unchecked exception whose message puts the player's name between two
            // run-time strings and keeps the original as the cause.
            throw new RuntimeException(
                  errorPrefix(4,
                        Long.reverse(3424614204662754949L) ^ Long.reverse(-2017612633061982208L))
                        + player.getName()
                        + errorSuffix(5, Long.reverse(-3781145199130038651L)),
                  reflectiveException);
         }
      }
   }

   @Override
   public void kick(Player player) {
      // Clearing relies on Bukkit's resetTitle rather than on sending an empty packet.
      player.resetTitle();
   }

   // Decrypted strings, filled lazily from the Base64 ciphertexts at the same index.
   private static final String[] Cipher_;
   /**
    * Base64 ciphertexts indexed 0 to 5 in step with Cipher_, written by loadCiphertexts during
    * class initialization.
    */
   private static final String[] ciphered_content;

   static {
      // Six slots each, matching the slot numbers 0 to 5 that packetClassName through errorSuffix
      // pass.
      Cipher_ = new String[6];
      ciphered_content = new String[6];

      // Runs after both arrays exist because it writes into ciphered_content.
      loadCiphertexts();
   }

   /**
    * Decrypts the ciphertext at the given index with DES, caching the result.
    * Looked up by name from {@link #bootstrap}.
    */
   private static String a(final int seed, final long args) throws InvalidAlgorithmParameterException,
         InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's long is XORed with two fixed constants to give the key, so a slot decrypts
      // correctly only with the key expression its caller supplies.
      long key_long = args ^ 0x27L ^ 0x16737b300ccc92a2L;
      // Decryption happens once per slot, and later calls return the cached text; two first calls
      // racing may both decrypt, but they write the same result.
      if (Cipher_[seed] == null) {
         final SecretKeyFactory factory;
         Cipher cipher;
         try {
            cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
         } catch (Exception ex) {
            // A failure to obtain the cipher or key factory becomes an unchecked exception with a
            // run-time message.
            throw new RuntimeException(CipherMessages.reveal("", (byte) 1, 65));
         }
         // The 64-bit key is split into eight bytes, most significant first. For example, with
         // 0x0102030405060708, i = 1 shifts left 8 bits to 0x0203040506070800, and >>> 56 leaves
         // 0x02.
         byte[] key = new byte[8];
         key[0] = (byte) (key_long >>> 56);
         for (int i = 1; i < 8; i++) {
            key[i] = (byte) (key_long << i * 8 >>> 56);
         }
         // Mode 2 equals Cipher.DECRYPT_MODE, the constant loadCiphertexts uses by name.
         cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes, decrypted, and read as UTF-8 before caching.
         Cipher_[seed] = new String(cipher.doFinal(Base64.getDecoder().decode(ciphered_content[seed])), StandardCharsets.UTF_8);
      }
      return Cipher_[seed];
   }

   /**
    * Called only from the static initializer; a failure here makes class initialization fail.
    */
   private static void loadCiphertexts() {
      try {
         long key_long = -6812691068019711500L;
         byte[] key = new byte[8];

         // The stored constant is XORed with the same mask that a applies before the key bytes are
         // taken.
         key_long ^= 0x16737b300ccc92a2L;

         Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
         key[0] = (byte) (key_long >>> 56);

         for (int i = 1; i < 8; i++) {
            key[i] = (byte) (key_long << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

         for (int i = 0; i < 1; i++) {
            switch (i) {
               case 0:
                  // Slots 0 to 5 written here are the ones the six string helpers later decrypt
                  // through a.
                  ciphered_content[0] = StringDecoder04.unwrap("", (byte) 49, 69);
                  ciphered_content[1] = StringDecoder4.restore("", (byte) 49, 67);
                  ciphered_content[2] = StringDecoder4.unwrap("", (byte) 49, 69);
                  ciphered_content[3] = StringDecoder26.reveal("", (byte) 49, 65);
                  ciphered_content[4] = SegmentDecoder.reveal("", (byte) 49, 65);
                  ciphered_content[5] = ChunkDecoder.restore("", (byte) 49, 67);
                  break;
               case 1:
                  ciphered_content[0] = FragmentDecoder.restore("", (byte) 49, 67);
                  ciphered_content[1] = SegmentDecoder.reveal("", (byte) 49, 65);
                  ciphered_content[2] = PieceDecoder.unmask("", (byte) 49, 70);
                  ciphered_content[3] = SliceDecoder.unwrap("", (byte) 49, 69);
                  ciphered_content[4] = BlockDecoder.unmask("", (byte) 49, 70);
                  ciphered_content[5] = StringDecoder05.expand("", (byte) 49, 68);
                  break;
               case 2:
                  ciphered_content[0] = StringDecoderA.unmask("", (byte) 49, 70);
                  break;
               case 4:
                  ciphered_content[0] = StringDecoder11.unwrap("", (byte) 49, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         // Any failure is rethrown unchanged, so class initialization fails with
         // ExceptionInInitializerError wrapping it, unless it is already an Error.
         throw sneakyThrow(t);
      }
   }

   /** Bootstrap that links each string call site to the decrypting method {@link #a}. */
   private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType mt) {
      try {
         // The found static method is adapted with asType to the call site's requested type mt,
         // and its descriptor comes from a run-time string.
         return new MutableCallSite(lookup.findStatic(ReflectiveTitleSender.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoder2.expand("", (byte) 17, 68),
                     ReflectiveTitleSender.class.getClassLoader())).asType(mt));
      } catch (Exception e) {
         // The linkage failure message includes the requested name and type and keeps the cause.
         throw new RuntimeException(StringDecoder05.unwrap("", (byte) 17, 69) + s
               + StringDecoder26.unmask("", (byte) 17, 70) + mt.toString(), e);
      }
   }

   /**
    * T is inferred as an unchecked type at the call site, so a checked Throwable escapes without a
    * throws clause; the erased cast leaves the original object unchanged, and the method never
    * returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
      throw (T) e;
   }

   private static String packetClassName(int slot, final long key) {
      // Cell 0 caches this helper's outcome: the first caller links and stores either the call
      // site or the LinkageError, and later calls reuse it.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // linkSite accepts only a CallSite whose target type is exactly (int, long)String,
            // which the invokeExact below depends on.
            linked = CallSiteLinkage.store(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(0, null, failure);
         }
      }
      try {
         // invokeExact needs the exact symbolic type (int, long)String, hence the String cast; get
         // rethrows a stored LinkageError, and rethrow passes other throwables on unchanged.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by all six helpers; a failed lookup is stored and
    * thrown again on every later get.
    */
   private static MethodHandle bootstrapHandle() {
      MethodHandle handle;
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);

      if (linked == null) {
         try {
            // Looks for a static method of this class with bootstrapType's signature.
            handle = MethodHandles.lookup().findStatic(ReflectiveTitleSender.class, "", bootstrapType());

            linked = CallSiteLinkage.store(1, handle, null);
         } catch (ReflectiveOperationException failure) {
            // Reflection exceptions are converted so that the cell only ever stores a
            // LinkageError.
            linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(failure));
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(1, null, failure);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The (Lookup, String, MethodType)Object shape matches the parameters bootstrap declares.
      return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
   }

   private static MethodType stringSiteType() {
      // Every string helper's call site must have exactly this type.
      return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
   }

   private static String sendMethodName(int slot, final long key) {
      // Same lazy linking as packetClassName, using cell 2.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(2, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static String defaultTitle(int slot, final long key) {
      // Same lazy linking, using cell 3.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(3, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static String defaultSubtitle(int slot, final long key) {
      // Same lazy linking, using cell 4.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(4, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static String errorPrefix(int slot, final long key) {
      // Same lazy linking, using cell 5.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(5, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static String errorSuffix(int slot, final long key) {
      // Same lazy linking, using cell 6.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.store(6, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   /** Caches linked call sites and handles, or the linkage error raised while linking them. */
   private static final class CallSiteLinkage {
      /**
       * Seven cells: index 1 holds the bootstrap handle, and indexes 0 and 2 to 6 hold the call
       * sites of the six string helpers.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

      static CallSiteLinkage store(final int slot, final Object value, final LinkageError error) {
         // compareAndSet keeps the first entry stored in a race, and reading the cell back makes
         // every loser use the winner's entry instead of its own.
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return cells.get(slot);
      }

      private final Object value;
      private final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      Object get() {
         // An error stored at link time is thrown again on every access, so a failed link is never
         // retried.
         if (error != null) throw error;
         return value;
      }

      static Object linkSite(final MethodHandle handle, Object... args) {
         try {
            Object callSite = handle.invokeWithArguments(args);
            // The bootstrap result must be a CallSite; anything else is reported as a
            // ClassCastException, which the catch below wraps.
            if (!(callSite instanceof CallSite cs)) {
               throw new ClassCastException();
            }
            // args[2] is the requested MethodType, and the target must match it exactly.
            if (!cs.getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return callSite;
         } catch (Error linkageFailure) {
            throw linkageFailure;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object linkConstant(final MethodHandle handle, Object... args) {
         try {
            // Only handles that take at least two parameters, the first being a Lookup, are
            // accepted; their result goes through an identity handle of the class in args[2],
            // which casts it to that type.
            if (handle.type().parameterCount() >= 2
                  && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity(((Class<?>) args[2])).invoke(handle.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error linkageFailure) {
            throw linkageFailure;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(final ReflectiveOperationException reflectionFailure) {
         // An existing LinkageError cause is reused directly; otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         // everything else becomes IncompatibleClassChangeError.
         if (reflectionFailure.getCause() instanceof LinkageError) {
            return (LinkageError) reflectionFailure.getCause();
         }
         LinkageError linkageFailure = new IncompatibleClassChangeError(reflectionFailure.getMessage());
         if (reflectionFailure instanceof IllegalAccessException) {
            linkageFailure = new IllegalAccessError(reflectionFailure.getMessage());
         }
         if (reflectionFailure instanceof NoSuchMethodException) {
            linkageFailure = new NoSuchMethodError(reflectionFailure.getMessage());
         }
         if (reflectionFailure instanceof NoSuchFieldException) {
            linkageFailure = new NoSuchFieldError(reflectionFailure.getMessage());
         }
         // The cause is the original cause when there is one, otherwise the reflection exception
         // itself, so the trace still leads to the failed lookup.
         linkageFailure.initCause(reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause());
         return linkageFailure;
      }

      /**
       * Same erased-cast rethrow as sneakyThrow, used as throw rethrow(t) so the compiler sees an
       * unchecked exception.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable q) throws T {
         throw (T) q;
      }
   }
}
