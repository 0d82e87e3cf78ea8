/*
 * Routes player join, quit, chat and command events to the services' handler, always through the
 * per-player connection the session tracker returns for the event's player. Chat and commands go
 * through filterMessage, and a non-null result can cancel the event and send reply text back to
 * that player. If join handling throws, the player is kicked after an error is logged, and both
 * messages come from Base64 ciphertexts decrypted on demand through a lazily linked method-handle
 * call site. The static initializer fills the ciphertext table, and linkage results are cached in
 * a shared atomic array where the first stored success or failure is kept for good.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerEventListener implements AntibotModule {
   /**
    * Cache of decrypted text, filled lazily by index; a null slot means that index has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   private final AntibotBukkit plugin;
   private final AntiBotPlugin services;
   /**
    * Int flags like this one are only ever read as booleans, by comparing them with zero.
    */
   private static int chatFlag;
   private static long keyA;
   private static int chatCancelled;
   private static long key;
   private static int commandFlag;
   private static long keyB;
   private static long keyC;
   private static long keyD;
   private static int defaultFlag;
   /**
    * Base64 ciphertexts written once by initEncodedStrings and read by index during decryption.
    */
   private static String[] encryptedStrings;
   private static int encryptedCount;
   private static int kickMessageIndex;
   private static int decryptedCount;
   private static int commandCancelled;

   static {
      // Key parts are kept in pairs, and callers pass only the XOR of a pair, keyA ^ keyB or keyC
      // ^ keyD, to the decryption path.
      keyA = Long.reverse(-2840134997465119074L);
      keyB = Long.reverse(-8935141660703064064L);
      // Java masks int shift distances to their low five bits, so pairing a right shift by n with
      // a left shift by -n rotates the value.
      kickMessageIndex = 16384 >>> 110 | 16384 << ~110 + 1;
      keyC = Long.reverse(-2840134997465119074L);
      keyD = Long.reverse(-8935141660703064064L);
      defaultFlag = 0 >>> 185 | 0 << -185;
      chatFlag = Integer.reverse(0);
      chatCancelled = Integer.reverse(-2147483648);
      commandFlag = Integer.reverse(-2147483648);
      commandCancelled = Integer.reverse(-2147483648);
      decryptedCount = 16 >>> 131 | 16 << -131;
      encryptedCount = Integer.reverse(1073741824);
      // Both arrays must exist before initEncodedStrings writes into encryptedStrings, so that
      // call has to stay last.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initEncodedStrings();
   }

   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onPlayerJoin(PlayerJoinEvent event) {
      // Taken before the try so the catch block can still kick this player.
      Player player = event.getPlayer();

      try {
         // Any exception from the session lookup or from handleJoin is caught, so a failed join
         // ends with the player disconnected rather than left online.
         this.services.getHandler().handleJoin(this.services.getSessionTracker().forPlayer(player));
      } catch (Exception e) {
         Logger2.logError(linkedDecryptA(defaultFlag, keyA ^ keyB), e);
         player.kickPlayer(linkedDecryptB(kickMessageIndex, keyC ^ keyD));
      }

   }

   @EventHandler(
      priority = EventPriority.LOW
   )
   public void onAsyncChat(AsyncPlayerChatEvent event) {
      // No ignoreCancelled is set on the annotation, so events cancelled by earlier listeners are
      // skipped here by hand.
      if (!event.isCancelled()) {
         PlayerConnection connection = this.services.getSessionTracker().forPlayer(event.getPlayer());
         // A null result lets the message through untouched; non-null means the handler wants to
         // act on it.
         NullableText result = this.services.getHandler().filterMessage(connection, event.getMessage(), chatFlag != 0);
         if (result != null) {
            // Whether the event is cancelled depends on chatCancelled, and any reply text goes
            // only to this player's connection.
            event.setCancelled(chatCancelled != 0);
            String message = result.getText();
            if (message != null) {
               connection.send2(message);
            }
         }

      }
   }

   /**
    * Looks up a static method of this class by a name built from bytes and a type from a decoded
    * descriptor, then wraps it in a MutableCallSite.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup callerLookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the requested type, so the invokeExact calls in the
         // linkedDecrypt methods see an exact match.
         return new MutableCallSite(callerLookup.findStatic(PlayerEventListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogS.decodeDescriptor("", (byte)83, 70), PlayerEventListener.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
         // requested name and type.
         throw new RuntimeException(MessageCatalogV.decodeMessage("", (byte)83, 66) + name + MessageCatalogP.decodeMessage("", (byte)83, 66) + type.toString(), e);
      }
   }

   @EventHandler(
      priority = EventPriority.LOW
   )
   public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
      if (!event.isCancelled()) {
         PlayerConnection connection = this.services.getSessionTracker().forPlayer(event.getPlayer());
         // Mirrors the chat path but uses commandFlag and commandCancelled; for this event
         // Bukkit's message includes the leading slash.
         NullableText result = this.services.getHandler().filterMessage(connection, event.getMessage(), commandFlag != 0);
         if (result != null) {
            event.setCancelled(commandCancelled != 0);
            String message = result.getText();
            if (message != null) {
               connection.send2(message);
            }
         }

      }
   }

   // Resolved by name from bootstrapCallSite; decrypts and caches the string at the given index.
   private static String a(int index, long keyValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's XORed key is mixed once more with two constants to give the 64-bit value the
      // key bytes are cut from.
      long resolved = keyValue ^ 0x21L ^ 0xa461199c5810e693L;
      // Only the first request for an index decrypts; later calls return the cached string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Lookup failures are rethrown without their cause.
            throw new RuntimeException(MessageCatalogM.decodeMessage("", (byte)118, 66));
         }

         // Bytes are taken most significant first; for example 0x0102030405060708 gives the bytes
         // 01, 02, up to 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(resolved >>> 56));

         for(int index0 = 1; index0 < 8; ++index0) {
            keyBytes[index0] = (byte)((int)(resolved << index0 * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The ciphertext is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static void initEncodedStrings() {
      try {
         // Kept in a static field as well as used for the local key derivation below.
         key = 8747107159831718171L;
         long generatedKey = key ^ 0xa461199c5810e693L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(generatedKey >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(generatedKey << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int index = 1;

         // Because index is 1, the body runs once, with index0 equal to 0, filling slots 0 and 1.
         for(int index0 = 0; index0 < index; ++index0) {
            switch(index0) {
            case 0:
               encryptedStrings[0] = MessageCatalogM.decodeText("", (byte)63, 65);
               encryptedStrings[1] = MessageCatalogB.decodeText("", (byte)63, 65);
               break;
            case 1:
               encryptedStrings[0] = MessageCatalogQ.decodeEntry("", (byte)63, 67);
               encryptedStrings[1] = StringDecoderE.decodeMessage("", (byte)63, 66);
               break;
            case 2:
               encryptedStrings[0] = MessageCatalogF.decodeText("", (byte)63, 65);
               break;
            case 3:
            default:
               break;
            case 4:
               encryptedStrings[0] = MessageCatalogL.decodeEntry("", (byte)63, 67);
            }
         }

      } catch (Throwable thrown) {
         // Rethrows unchanged; thrown from static initialization, a non-Error becomes
         // ExceptionInInitializerError and the class fails to initialize.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * services supplies the handler and session tracker that every event method uses.
    */
   public PlayerEventListener(AntiBotPlugin services, AntibotBukkit plugin) {
      this.services = services;
      this.plugin = plugin;
   }

   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onPlayerQuit(PlayerQuitEvent event) {
      // Runs at LOWEST priority, ahead of listeners at higher priorities.
      this.services.getHandler().handleQuit(this.services.getSessionTracker().forPlayer(event.getPlayer()));
   }

   /**
    * The unchecked generic cast lets a checked throwable escape without a throws clause; it never
    * returns, and the caller's throw keyword only satisfies the compiler.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String linkedDecryptA(int index, long keyValue) {
      // Slot 0 holds this method's call site; slot 2 holds the separate one used by
      // linkedDecryptB.
      Object cell = IndyLinkage.cells.get(0);
      if (cell == null) {
         try {
            // The bootstrap handle is called with a fresh lookup, an empty name and the (int,
            // long) to String type, and site checks what comes back.
            cell = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so every later call rethrows the same error
            // instead of retrying.
            cell = IndyLinkage.keep(0, (Object)null, error);
         }
      }

      IndyLinkage linkage = (IndyLinkage)cell;

      try {
         // invokeExact needs the target type to be exactly (int, long) to String, which site has
         // already checked.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, keyValue);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle shared by both linkedDecrypt methods.
      Object cell = IndyLinkage.cells.get(1);
      if (cell == null) {
         try {
            cell = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerEventListener.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cell = IndyLinkage.keep(1, (Object)null, IndyLinkage.failure(exception));
         } catch (LinkageError error) {
            cell = IndyLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)((IndyLinkage)cell).get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedDecryptB(int index, long keyValue) {
      Object cell = IndyLinkage.cells.get(2);
      if (cell == null) {
         try {
            cell = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = IndyLinkage.keep(2, (Object)null, error);
         }
      }

      IndyLinkage linkage = (IndyLinkage)cell;

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, keyValue);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static final class IndyLinkage {
      /**
       * Three slots: call site A, the bootstrap handle, and call site B.
       */
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int slot, Object value, LinkageError error) {
         // compareAndSet keeps only the first value stored, so racing threads all read back the
         // same winning cell.
         cells.compareAndSet(slot, null, new IndyLinkage(value, error));
         return (IndyLinkage)cells.get(slot);
      }

      Object get() {
         // A cached failure is thrown again on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle factory, Object... args) {
         try {
            // args[2] is the requested MethodType, and the target's type must equal it.
            Object site = factory.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through as they are, while any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle factory, Object... args) {
         try {
            if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(factory.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned directly.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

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

         // The new error's cause is the original cause, or the exception itself when it has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked-cast rethrow as sneakyThrow, used after a failed call-site invocation.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
