/*
 * Sends action bar messages to Bukkit players through the Spigot chat API, turning
 * legacy-formatted text into components. The constructor uses reflection to check that Player and
 * Player.Spigot offer the methods it needs, and looks up their names in a string table. Static
 * initialization fills that table. Entries are decrypted lazily through call sites built from
 * method handles, and both the handles and the call sites are cached in a three-slot atomic array.
 * The static block must finish before any lookup, because a lookup reads the table it fills.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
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

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBarSender implements ConfigLoader {
   private static int logFlag = 0 >>> 192 | 0 << -192;
   /**
    * Base64 ciphertexts, indexed like decryptedStrings and filled by initStrings.
    */
   private static String[] encryptedStrings;
   private static int entryFlag = 0 >>> 124 | 0 << -124;
   private static int defaultBlocked = 2097152 >>> 117 | 2097152 << -117;
   private static int rejectedFlag;
   /**
    * Per-index cache: a null slot means that entry has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int loopbackFlag;
   private static int allowedFlag;
   private static int PluginHolder;
   private static long rejectFlag;
   private static long blockedFlag;
   private static long cipherKey;
   private static int hitResult;
   private static int logCode;
   private static int logSeed;
   private static long expiryDuration;

   /**
    * Builds a MutableCallSite whose target is a static method of this class, found by name and
    * descriptor. The target is adapted with asType to the requested type, so invokeExact at the
    * call site matches it.
    */
   private static Object bootstrap(Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  ActionBarSender.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(DecoderOne.unmask("",
                     (byte)36, 69), ActionBarSender.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup failure becomes a RuntimeException that carries the call site name and type,
         // with the original exception kept as its cause.
         throw new RuntimeException(DecoderOne.unmask("", (byte)36, 69)
            + name
            + EncodedStrings14.decode("", (byte)36, 66)
            + type.toString(), e);
      }
   }

   // Resolved by name from the call site bootstrap; decrypts and caches one entry of the string table.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The per-call seed is mixed with two constants, so each caller supplies its own part of the
      // key.
      long key = seed ^ 0x3bL ^ 0x25e46e57d2651becL;
      // Decryption runs only once per index; later calls return the cached text.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory is reported as an unchecked exception, not as one of
            // the declared checked ones.
            throw new RuntimeException(DecoderOne.decrypt("", (byte)1, 65));
         }

         byte[] keyBytes = new byte[8];
         // Packs the long into eight big-endian bytes: for key 0x0102030405060708 the top byte
         // 0x01 goes to slot 0, and the loop shifts each lower byte to the top, giving 0x02
         // through 0x08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(
            Cipher.DECRYPT_MODE,
            keyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8])
         );
         // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   // Fails when the server does not offer the Spigot action bar methods.
   public ActionBarSender() throws NoSuchMethodException {
      Player.class.getMethod(linkedDecrypt(PluginHolder & hitResult, expiryDuration), new Class[entryFlag]);
      Class[] parameterTypes;
      (parameterTypes = new Class[rejectedFlag])[allowedFlag] = ChatMessageType.class;
      // The array is created only to get its class, so its length has no effect.
      parameterTypes[loopbackFlag] = Array.newInstance(BaseComponent.class, logFlag).getClass();
      Player.Spigot.class
         .getMethod(linkedDecrypt2(defaultBlocked, rejectFlag ^ blockedFlag), parameterTypes);
   }

   // Fills the encrypted string table.
   private static void initStrings() {
      try {
         // Derives the key and packs it into bytes the same way a() does.
         cipherKey = -7102626475341092315L;
         long key = cipherKey ^ 0x25e46e57d2651becL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int count = 1;
         for (int entry = 0; entry < count; entry++) {
            switch (entry) {
               case 0:
                  // Case 0 writes both slots, so encryptedStrings must have at least two entries
                  // by the time this runs.
                  encryptedStrings[0] = EncodedStrings10.decode("", (byte)83, 66);
                  encryptedStrings[1] = EncodedStrings04.decrypt("", (byte)83, 65);
                  break;
               case 1:
                  encryptedStrings[0] = CipherStringsSix.decipher("", (byte)83, 68);
                  encryptedStrings[1] = EncodedStrings09.unscramble("", (byte)83, 67);
                  break;
               case 2:
                  encryptedStrings[0] = DescriptorDecoder.reveal("", (byte)83, 70);
                  break;
               case 4:
                  encryptedStrings[0] = EncodedStrings10.decrypt("", (byte)83, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure unchecked. Thrown from the static block, a non-Error becomes an
         // ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   @Override
   public void send(Player player, String message) {
      // fromLegacyText splits the section-sign formatting codes into a BaseComponent array, and
      // ACTION_BAR shows the result above the hotbar.
      player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
   }

   /**
    * The generic throw lets checked throwables pass out undeclared. Its return type only lets
    * callers write "throw rethrow(...)"; it never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Resolves the call site lazily in its own cell slot, then calls its target with (index, seed).
    */
   private static String linkedDecrypt(final int index, final long seed) {
      ActionBarSender.CallSiteCell cell = (ActionBarSender.CallSiteCell)ActionBarSender.CallSiteCell.cells.get(allowedFlag);
      if (cell == null) {
         try {
            cell = ActionBarSender.CallSiteCell.keep(
               allowedFlag,
               ActionBarSender.CallSiteCell.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  decryptType()
               ),
               (LinkageError)null
            );
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so later calls rethrow the same error without
            // retrying.
            cell = ActionBarSender.CallSiteCell.keep(allowedFlag, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long)String, which site() has
         // already checked.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw ActionBarSender.CallSiteCell.pass(thrown);
      }
   }

   /**
    * Resolves the handle to the static bootstrap method once and caches it. Reflective exceptions
    * are turned into LinkageErrors by failure() before they are stored.
    */
   private static MethodHandle bootstrapHandle() {
      ActionBarSender.CallSiteCell cell = (ActionBarSender.CallSiteCell)ActionBarSender.CallSiteCell.cells.get(loopbackFlag);
      if (cell == null) {
         try {
            cell = ActionBarSender.CallSiteCell.keep(
               loopbackFlag,
               MethodHandles.lookup()
                  .findStatic(
                     ActionBarSender.class,
                     "",
                     bootstrapType()
                  ),
               (LinkageError)null
            );
         } catch (ReflectiveOperationException error) {
            cell = ActionBarSender.CallSiteCell.keep(loopbackFlag, (Object)null, ActionBarSender.CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = ActionBarSender.CallSiteCell.keep(loopbackFlag, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * (Lookup, String, MethodType)Object, the same shape as bootstrap's signature.
    */
   private static MethodType bootstrapType() {
      Class[] parameters;
      (parameters = new Class[3])[0] = Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long)String, the same shape as a().
    */
   private static MethodType decryptType() {
      Class[] parameters;
      (parameters = new Class[2])[0] = int.class;
      parameters[1] = long.class;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like linkedDecrypt but uses cell slot 2, and it shares the cached bootstrap handle.
    */
   private static String linkedDecrypt2(final int index, final long seed) {
      ActionBarSender.CallSiteCell cell = (ActionBarSender.CallSiteCell)ActionBarSender.CallSiteCell.cells.get(2);
      if (cell == null) {
         try {
            cell = ActionBarSender.CallSiteCell.keep(
               2,
               ActionBarSender.CallSiteCell.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  decryptType()
               ),
               (LinkageError)null
            );
         } catch (LinkageError error) {
            cell = ActionBarSender.CallSiteCell.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw ActionBarSender.CallSiteCell.pass(thrown);
      }
   }

   static {
      // Scalar fields are set first; the arrays are sized from them next; initStrings comes last
      // because it writes into encryptedStrings.
      PluginHolder = Integer.reverse(0);
      hitResult = Integer.reverse(-1);
      expiryDuration = Long.reverse(8671189293100070585L);
      rejectFlag = Long.reverse(-6605020642940651847L);
      blockedFlag = Long.reverse(-2594073385365405696L);
      rejectedFlag = Integer.reverse(1073741824);
      allowedFlag = Integer.reverse(0);
      loopbackFlag = 1048576 >>> 180 | 1048576 << -180;
      logCode = Integer.reverse(1073741824);
      logSeed = Integer.reverse(1073741824);
      decryptedStrings = new String[logCode];
      encryptedStrings = new String[logSeed];
      initStrings();
   }

   /**
    * Holds either a resolved value or the LinkageError raised while resolving it. The shared cells
    * array holds one such cell per lazily resolved item.
    */
   private static final class CallSiteCell {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the new cell only into an empty slot, and the slot is then read
       * back. Threads that race therefore all get the first cell stored.
       */
      static ActionBarSender.CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new ActionBarSender.CallSiteCell(value, error));
         return (ActionBarSender.CallSiteCell)cells.get(cell);
      }

      /**
       * A stored error is rethrown on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type). It rejects a result that is not a CallSite,
       * or whose target type differs from arguments[2]. Errors pass through unchanged; anything
       * else is wrapped in a BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2
               && bootstrap.type().parameterType(ActionBarSender.rejectedFlag >>> 31 | ActionBarSender.rejectedFlag << 31) == Lookup.class) {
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
       * Maps reflective exceptions to LinkageErrors. A LinkageError cause is returned as is.
       * Otherwise the default IncompatibleClassChangeError is replaced by a type-specific error: a
       * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
       * exception.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         Object error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error)
               .initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return (LinkageError)error;
      }

      /**
       * Same unchecked rethrow as rethrow(), used by the call-site helpers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
