/*
 * Checks a payload and its bytes, then hands them to one session for delivery: the given session,
 * or else the first online session from the target's scheduler. The messages for rejected input
 * are fetched through the linkString helpers. Each helper links a call site once through a
 * bootstrap method, keeps it in a LinkageCell slot and calls it with an index and a key. The call
 * site's target decrypts that table entry with a DES cipher and caches the text in
 * decryptedStrings. The static initializer must run first, because it sizes that cache and fills
 * encryptedStrings through initStrings.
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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractDispatcher<V extends PluginHost<?>> implements PluginInfo {
    /**
     * target is the plugin host given at construction. dispatch passes it to every delivery and,
     * when no session is given, reads the scheduler's sessions from it. unhandledResult is read
     * only through != 0, to form the return when no online session is found.
     */
    protected final V target; private static int unhandledResult = 0 >>> 75 | 0 << ~75 + 1;
    private static String[] decryptedStrings;
    /**
     * Sets the length of decryptedStrings, so every index passed to a() must be below it.
     */
    private static int stringCacheSize = (1536 >>> 73 | 1536 << ~73 + 1) & ~0;
    private static String[] encryptedStrings;
    /**
     * Sets the length of encryptedStrings; initStrings writes indexes 0 to 2, so this must be at
     * least 3.
     */
    private static int stringTableSize = (402653184 >>> 27 | 402653184 << -27) & ~0;
    /**
     * handledResult gives dispatch's return for an explicit session, and dispatchedResult its
     * return when an online session is found; both are read only through != 0.
     */
    private static int handledResult = (4194304 >>> 118 | 4194304 << ~118 + 1) & ~0;
    private static int dispatchedResult = (128 >>> 71 | 128 << ~71 + 1) & ~0;
    /**
     * Each index and key pair below goes to one linkString helper. The two key halves are XORed at
     * the call, and a() XORs the result again with two fixed constants before building the cipher
     * key.
     */
    private static int nullObjectIndex = Integer.reverse(0);
    private static long nullObjectKeyHigh = Long.reverse(9062278123086690811L);
    private static long nullObjectKeyLow = Long.reverse(-3602879701896396800L);
    private static int emptyStringIndex = 134217728 >>> 251 | 134217728 << ~251 + 1;
    private static long emptyStringKeyHigh = Long.reverse(9062278123086690811L);
    private static long emptyStringKeyLow = Long.reverse(-3602879701896396800L);
    private static int nullBytesIndex = Integer.reverse(1073741824);
    private static long nullBytesKey = Long.reverse(-5493355872574752261L);
    private static long encryptedKey;

    static {
        // The cache must exist before any call to a(), which indexes it directly.
        decryptedStrings = new String[stringCacheSize];
        initStrings();
    }

    /**
     * Builds a MutableCallSite whose target is the static method looked up on this class, adapted
     * with asType to the requested type so that the caller's invokeExact matches. Any lookup
     * failure becomes a RuntimeException that carries the call's name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            callSite = new MutableCallSite(lookup.findStatic(AbstractDispatcher.class, "a", MethodType.fromMethodDescriptorString(SignatureStrings.decode("", (byte)102, 70), AbstractDispatcher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte)102, 68) + name + DescriptorCatalog.decode("", (byte)102, 66) + type.toString(), e);
        }

        return callSite;
    }

    public AbstractDispatcher(V target) {
        this.target = target;
    }

    /**
     * Allocates the table, derives an 8-byte key from encryptedKey, sets up a cipher in decrypt
     * mode and then stores the table entries. Any failure is rethrown unchecked through
     * sneakyThrow, so loading the class fails.
     */
    private static void initStrings() {
        try {
            encryptedStrings = new String[stringTableSize];
            encryptedKey = -2333983385565412418L;
            long key = encryptedKey ^ 0x9380917412dba02dL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // Splits the long into 8 big-endian bytes. Byte i is taken by shifting left i bytes
            // and then right 56, so byte 0 holds bits 63 to 56 and byte 7 holds bits 7 to 0.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for(int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)((key << i * 8) >>> 56);
            }

            byte[] iv = new byte[8];

            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            int count = 1;

            for(int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DescriptorCatalog.decode("", (byte)118, 66);
                        encryptedStrings[1] = StringDecoderEleven.decode("", (byte)118, 69);
                        encryptedStrings[2] = MessageCatalogJ.decode("", (byte)118, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder08.decode("", (byte)118, 65);
                        encryptedStrings[1] = StringDecoderD.decode("", (byte)118, 65);
                        encryptedStrings[2] = ExceptionMessages.decode("", (byte)118, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte)118, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogL.decode("", (byte)118, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked cipher and key exceptions leave the static initializer
            // without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rejects a null payload, an empty String payload or null data with an
     * IllegalArgumentException. Each check takes its message from its own helper slot, so the
     * first failing check decides the text.
     */
    @Override
    public boolean dispatch(
      SessionKey session,
      ChannelMode mode,
      Object payload,
      byte[] data
   ) {
      if (payload == null) {
          throw new IllegalArgumentException(linkString0(nullObjectIndex, nullObjectKeyHigh ^ nullObjectKeyLow));
      } else if (payload instanceof String && ((String)payload).isEmpty()) {
         throw new IllegalArgumentException(linkString1(emptyStringIndex, emptyStringKeyHigh ^ emptyStringKeyLow));
      } else if (data == null) {
         throw new IllegalArgumentException(linkString2(nullBytesIndex, nullBytesKey));
      } else {
         // With an explicit session, delivery always happens and the return comes from
         // handledResult.
         if (session != null) {
            session.deliver(this.target, mode, payload, data);
            return handledResult != 0;
         } else {
            // Sessions are scanned in iterator order, and only the first online one receives the
            // delivery. If the collection is empty or no session is online, nothing is delivered.
            Iterator iterator = this.target.getScheduler().getSessions().iterator();

            while(iterator.hasNext()) {
               SessionKey candidate = (SessionKey)iterator.next();
               if (candidate.isOnline()) {
                  candidate.deliver(this.target, mode, payload, data);
                  return dispatchedResult != 0;
               }
            }

            return unhandledResult != 0;
         }
      }
   }

   // Resolved by name through the bootstrap method; decrypts and caches one table entry.
   private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The cipher key is the passed key XORed with a and b. An entry is decrypted only the first
      // time its index is asked for; later calls return the cached text.
      long a = 0x73L;
      long b = 0x9380917412dba02dL;
      long realKey = key ^ a ^ b;

      if(decryptedStrings[idx] == null) {
         Cipher cipher;
         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.decode("", (byte)0, 67));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(realKey >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((realKey << i * 8) >>> 56);
         }

         byte[] iv = new byte[8];

         SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

         // The table entry is Base64 text. It is decoded to bytes, decrypted, and the result is
         // read as UTF-8.
         decryptedStrings[idx] = new String(cipher.doFinal(
                 Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[idx];
   }

   /**
    * Casting to the inferred type parameter hides the checked type from the compiler, so callers
    * can write throw sneakyThrow(t) and the original exception propagates unchanged.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown
   ) throws T {
      throw (T) thrown;
   }

   /**
    * Links slot 0 once. The first call runs the bootstrap handle through LinkageCell.site and
    * stores either the call site or the LinkageError, so later calls reuse it or rethrow the same
    * error. Each call then invokes the site's current target with (int, long), which must match
    * stringType exactly for invokeExact.
    */
   private static String linkString0(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Keeps the looked-up static handle in slot 1. Reflective failures are turned into the matching
    * LinkageError, so they are stored and rethrown like linking failures.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1,
                    MethodHandles.lookup().findStatic(AbstractDispatcher.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match bootstrap's parameters: a lookup, a name and a type, returning Object.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   /**
    * Call sites must have exactly this type, taking an int and a long and returning String; site()
    * checks the target type against it.
    */
   private static MethodType stringType() {
      return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
   }

   /**
    * Same scheme as linkString0, using slot 2.
    */
   private static String linkString1(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same scheme as linkString0, using slot 3.
    */
   private static String linkString2(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Holds either one linked value or the error from linking it. Slots 0, 2 and 3 hold call sites,
    * and slot 1 holds the bootstrap handle.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<AbstractDispatcher.LinkageCell> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static AbstractDispatcher.LinkageCell keep(int slot, Object value, LinkageError error) {
         // compareAndSet keeps the first cell stored for a slot. If two threads race, the losing
         // cell is dropped and both get the winner's cell, so every caller sees the same site or
         // error.
         cells.compareAndSet(slot, null, new AbstractDispatcher.LinkageCell(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A stored error is rethrown on every get, so a failed link is never tried again.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with a lookup, a name and a type, then checks that it returned a
       * CallSite whose target type equals args[2]. Errors pass through unchanged, and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bsm, Object... args) {
         try {
            Object value = bsm.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
       * invokes the bootstrap and converts the result to the class in args[2] through an identity
       * handle.
       */
      static Object constant(MethodHandle bsm, Object... args) {
         try {
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause if there is one. Otherwise it maps IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException to the matching Error, falls back to
       * IncompatibleClassChangeError, and keeps the cause chain.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               result = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(exception.getMessage());
            }

            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
         }
      }

      /**
       * Rethrows invocation failures unchecked, so an exception from the target reaches dispatch's
       * caller as it was thrown.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T)exception;
      }
   }
}
