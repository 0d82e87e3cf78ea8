/*
 * Implements the plugin's event API, but register, subscribe and unsubscribe each throw
 * UnsupportedOperationException whose message is fetched through a lazily linked call site. The
 * static initializer derives the masks, keys and table sizes, allocates the two string tables and
 * then runs initStrings to fill the encrypted one. Each callSite method links its own slot once
 * and caches the outcome in CallSiteLinkage.cells. bootstrapHandle supplies the bootstrap handle,
 * site runs it, and the resulting MutableCallSite targets a private static decrypting method.
 * Decrypted text is cached per index, so later calls reuse it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

public class EventBridge implements nAntiBotAPI {
   final AntiBotPlugin owner;
   /**
    * Plaintext cache indexed like encryptedStrings; a null entry means that index has not been
    * decrypted yet.
    */
   static String[] decodedStrings;
   /**
    * Base64 ciphertexts stored by initStrings; sized from encryptedSize in the static initializer.
    */
   static String[] encryptedStrings;
   static long initKey;
   static long registerKey;
   static long subscribeKey;
   static long unsubscribeKey;
   static int subscribeMask;
   static int registerMask;
   static int subscribeBase;
   static int flagsMaskB;
   static int flagsMask;
   static int decodedSize;
   static int encryptedSize;

   public EventBridge(AntiBotPlugin owner) {
      this.owner = owner;
   }

   @Override
   public <T extends Event> void register(EventHandler<T> handler) {
      // The exception is built only after callSite0 returns, so any failure while linking or
      // decrypting propagates instead of the UnsupportedOperationException. With registerMask
      // worked out to 2, the int argument is 2.
      throw new UnsupportedOperationException(callSite0(registerMask, registerKey));
   }

   @Override
   public <T extends Event> void subscribe(Class<T> eventClass, EventHandler<T> handler) {
      // subscribeMask works out to -1, so the AND leaves subscribeBase unchanged;
      // Integer.reverse(Integer.MIN_VALUE) makes that 1.
      throw new UnsupportedOperationException(callSite1(subscribeBase & subscribeMask, subscribeKey));
   }

   @Override
   public <T extends Event> void unsubscribe(Class<T> eventClass, EventHandler<T> handler) {
      // flagsMask is Integer.reverse(0), which is 0, so the int argument here is always 0 whatever
      // flagsMaskB holds.
      throw new UnsupportedOperationException(callSite2(flagsMask & flagsMaskB, unsubscribeKey));
   }

   // Decrypts and caches the string at the given index; resolved by name from bootstrap
   private static String a(int index, long keyPart)
   throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The XOR with the second constant matches the one in initStrings, so both methods derive
      // the key in the same way.
      long k = keyPart ^ 0x69L ^ 0x4EF29439B60603F1L;

      // Plain check-then-store on an array: two threads can both decrypt the same index, and the
      // later store overwrites the earlier one.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;

         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecryptor7.decode("", (byte) 45, 0x45));
         }

         // Splits the 64-bit key into 8 bytes, most significant first; for k = 0x0102030405060708
         // the bytes come out 01, 02, through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(k >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((k << i * 8) >>> 56);
         }

         // The 8-byte zero IV matches the DES block size, and DESKeySpec reads the first 8 key
         // bytes.
         cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // The ciphertext is Base64-decoded, decrypted and read as UTF-8, then cached at the same
         // index for later calls.
         decodedStrings[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
            StandardCharsets.UTF_8
         );
      }

      return decodedStrings[index];
   }

   /**
    * Called once from the static initializer, after encryptedStrings is allocated; calling it
    * earlier would make the array stores throw NullPointerException.
    */
   static void initStrings() {
      try {
         initKey = -3095236201379961190L;
         long k = initKey ^ 0x4EF29439B60603F1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(k >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((k << i * 8) >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With sw set to 1, the loop runs only for i equal to 0, so only the case 0 assignments
         // fill slots 0 to 2.
         int sw = 1;

         for (int i = 0; i < sw; ++i) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = ChainDecoder.decode("", (byte)0x57, 0x43);
                  encryptedStrings[1] = StringDecoderD2.decode("", (byte)0x57, 0x42);
                  encryptedStrings[2] = StringDecoderJ2.decode("", (byte)0x57, 0x44);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderE3.decode("", (byte)0x57, 0x46);
                  encryptedStrings[1] = StringDecoderN2.decode("", (byte)0x57, 0x41);
                  encryptedStrings[2] = StringDecoderJ.decode("", (byte)0x57, 0x41);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder2.decode("", (byte)0x57, 0x44);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecryptor8.decode("", (byte)0x57, 0x42);
            }
         }
      } catch (Throwable t) {
         // rethrow lets checked exceptions leave unwrapped, so class initialization fails with the
         // original throwable as its cause.
         throw rethrow(t);
      }
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, is thrown as is; the
    * RuntimeException return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   private static String callSite0(int staticArg1, long key) {
      // Slot 0 holds either the linked call site or the LinkageError from linking, so linking is
      // attempted at most once per stored cell.
      EventBridge.CallSiteLinkage cl = EventBridge.CallSiteLinkage.cells.get(0);
      if (cl == null) {
         try {
            // keep publishes with compareAndSet, so racing threads all end up using whichever cell
            // was stored first.
            cl = EventBridge.CallSiteLinkage.keep(
               0, EventBridge.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError e) {
            // A failed link is cached as well, and every later call rethrows that same error from
            // get().
            cl = EventBridge.CallSiteLinkage.keep(0, null, e);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which the String cast and the
         // argument types here supply; it matches siteType.
         return (String)((CallSite)cl.get()).getTarget().invokeExact(staticArg1, key);
      } catch (Throwable e) {
         // pass rethrows any throwable from the target unchanged, including checked ones.
         throw EventBridge.CallSiteLinkage.pass(e);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle, which is shared by all three call sites.
      EventBridge.CallSiteLinkage cl = EventBridge.CallSiteLinkage.cells.get(1);
      if (cl == null) {
         try {
            cl = EventBridge.CallSiteLinkage.keep(
               1,
               MethodHandles.lookup().findStatic(EventBridge.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException e) {
            // Reflective failures are turned into the matching LinkageError so they can be cached
            // in the cell and rethrown.
            cl = EventBridge.CallSiteLinkage.keep(1, null, EventBridge.CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            cl = EventBridge.CallSiteLinkage.keep(1, null, e);
         }
      }

      return (MethodHandle)cl.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, args);
   }

   /**
    * The shape of all three call sites; site() checks the linked target against it.
    */
   private static MethodType siteType() {
      Class<?>[] args = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, args);
   }

   private static String callSite1(int staticArg1, long key) {
      // Same pattern as callSite0, but in slot 2, so subscribe gets its own call site.
      EventBridge.CallSiteLinkage cl = EventBridge.CallSiteLinkage.cells.get(2);
      if (cl == null) {
         try {
            cl = EventBridge.CallSiteLinkage.keep(
               2, EventBridge.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError e) {
            cl = EventBridge.CallSiteLinkage.keep(2, null, e);
         }
      }

      try {
         return (String)((CallSite)cl.get()).getTarget().invokeExact(staticArg1, key);
      } catch (Throwable e) {
         throw EventBridge.CallSiteLinkage.pass(e);
      }
   }

   private static String callSite2(int staticArg1, long key) {
      // Slot 3, used only by unsubscribe.
      EventBridge.CallSiteLinkage cl = EventBridge.CallSiteLinkage.cells.get(3);
      if (cl == null) {
         try {
            cl = EventBridge.CallSiteLinkage.keep(
               3, EventBridge.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError e) {
            cl = EventBridge.CallSiteLinkage.keep(3, null, e);
         }
      }

      try {
         return (String)((CallSite)cl.get()).getTarget().invokeExact(staticArg1, key);
      } catch (Throwable e) {
         throw EventBridge.CallSiteLinkage.pass(e);
      }
   }

   /**
    * Finds a static method of EventBridge by name and descriptor, adapts it to the requested type
    * and wraps it in a MutableCallSite. Any lookup failure becomes a RuntimeException whose
    * message includes the site name and type.
    */
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(
            EventBridge.class,
            new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(StringDecoderF.decode("", (byte)0x19, 65), EventBridge.class.getClassLoader())
         );
         // asType makes the target's type equal the requested type, which site() then checks.
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(
            StringDecoderJ.decodeSecondary("", (byte)0x19, 67) + name + DecoderZeta.decode("", (byte)0x19, 68) + type.toString(), e
         );
      }
   }

   static {
      // Order matters: sizes must be set before the arrays are allocated, and both arrays must
      // exist before initStrings runs.
      flagsMask = Integer.reverse(0);
      flagsMaskB = Integer.reverse(-1);
      unsubscribeKey = Long.reverse(-3501958693753073493L);
      subscribeBase = Integer.reverse(Integer.MIN_VALUE);
      // Shift distances are taken mod 32, so 152 acts as 24 and ~152+1 acts as 8. That gives 0xFF
      // | 0xFFFFFF00, which is -1.
      subscribeMask = (-1 >>> 152 | -1 << ~152 + 1) & ~0;
      subscribeKey = Long.reverse(-3501958693753073493L);
      // 65536 >>> 15 is 2, and 65536 << 17 overflows to 0, so registerMask is 2.
      registerMask = 65536 >>> 15 | 65536 << ~15 + 1;
      registerKey = Long.reverse(-3501958693753073493L);
      // Integer.reverse(0xC0000000) is 3, so both tables hold three entries, matching the three
      // slots filled in initStrings.
      decodedSize = Integer.reverse(-1073741824);
      encryptedSize = Integer.reverse(-1073741824);
      decodedStrings = new String[decodedSize];
      encryptedStrings = new String[encryptedSize];
      initStrings();
   }

   /**
    * Holds one linking outcome, either a value or a LinkageError. cells has four slots: 0, 2 and 3
    * for call sites and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<EventBridge.CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EventBridge.CallSiteLinkage keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps only the first cell stored at an index; the returned cell may have
         // been stored by another thread.
         cells.compareAndSet(index, null, new EventBridge.CallSiteLinkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            // Rejects a result that is not a CallSite, or whose target type differs from args[2],
            // the MethodType of the site.
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Requires at least two parameters with Lookup first, runs the bootstrap, then passes the
       * result through identity of args[2] to cast or convert it to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object result = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(result);
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A LinkageError cause is returned as is; otherwise the exception kind picks the error
         // type, with IncompatibleClassChangeError as the fallback.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            ((LinkageError)error).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T)e;
      }
   }
}
