/*
 * Connects player join, quit, command and chat events to the antibot services: each handler looks
 * up the player's session and hands it to the chat component, which joins, leaves or evaluates it.
 * The command and chat handlers skip events that are already cancelled, ask for a verdict, cancel
 * the event when a verdict comes back and the matching cancel flag is nonzero, and log any reply
 * to the session. If joining fails, the error is logged and the player is kicked. Both of those
 * texts come from method handles linked on first use, which decrypt entries of a static string
 * table filled once in the static initializer.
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

public class AntibotListener implements ListenerModule {
   private static int encodedStringCount;
   private final AntibotBukkit plugin;
   private static int zeroKey = Integer.reverse(0);
   private static int chatCancelFlag;
   /**
    * Base64 ciphertexts, filled by loadStrings and read by a() at the same index.
    */
   private static String[] encodedStrings;
   private static int kickIndex;
   private static long keySeed;
   private final AntibotServices services;
   private static long messageKey;
   private static int decodedCacheSize;
   private static long messageSeed = Long.reverse(-1710458008701247332L);
   private static int commandCancelFlag;
   private static int kickMask;
   /**
    * Decrypted texts, index-aligned with encodedStrings; each slot stays null until a() first
    * decrypts that entry.
    */
   private static String[] decodedCache;
   private static int chatFlag;
   private static long kickSeed;
   private static int commandFlag;

   static {
      messageKey = Long.reverse(8502796096475496448L);
      kickIndex = 134217728 >>> 187 | 134217728 << ~187 + 1;
      kickMask = -1 >>> 156 | -1 << -156;
      kickSeed = Long.reverse(-7042719967507914596L);
      chatFlag = (0 >>> 222 | 0 << -222) & ~0;
      chatCancelFlag = 134217728 >>> 251 | 134217728 << ~251 + 1;
      commandFlag = 524288 >>> 211 | 524288 << ~211 + 1;
      commandCancelFlag = Integer.reverse(Integer.MIN_VALUE);
      decodedCacheSize = Integer.reverse(1073741824);
      encodedStringCount = Integer.reverse(1073741824);
      // Both arrays must exist before loadStrings runs, because it writes into encodedStrings
      // straight away.
      decodedCache = new String[decodedCacheSize];
      encodedStrings = new String[encodedStringCount];
      loadStrings();
   }

   /**
    * LOWEST priority makes Bukkit run this before listeners at higher priorities, so the session
    * joins the chat component early.
    */
   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onPlayerJoin(PlayerJoinEvent event) {
      Player player = event.getPlayer();
      try {
         this.services.chat().join(this.services.sessions().sessionOf(player));
      } catch (Exception e) {
         // Any exception from the session lookup or the join lands here: it is logged with the
         // error attached, and the player is then removed with a kick message.
         ConsoleLogger.error(resolveLogMessage(zeroKey, messageSeed ^ messageKey), e);
         player.kickPlayer(resolveKickMessage(kickIndex & kickMask, kickSeed));
      }

   }

   @EventHandler(
      priority = EventPriority.LOW
   )
   public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
      // A cancellation set by an earlier listener is respected, and no verdict is requested for
      // it.
      if (!event.isCancelled()) {
         PlayerSession session = this.services.sessions().sessionOf(event.getPlayer());
         // commandFlag is passed to evaluate as a boolean; only whether it is nonzero matters.
         ChatVerdict verdict = this.services.chat().evaluate(session, event.getMessage(), commandFlag != 0);
         // A null verdict leaves the event untouched; a non-null one sets the cancelled state from
         // commandCancelFlag.
         if (verdict != null) {
            event.setCancelled(commandCancelFlag != 0);
            String reply = verdict.getReply();
            // A verdict may carry no reply; only a non-null reply is logged to the session.
            if (reply != null) {
               session.log(reply);
            }
         }

      }
   }

   // Bootstrap for the string call sites; links to the static decoder named "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up a static method of this class with a descriptor decoded at runtime, adapts it
         // to the requested call-site type with asType, and wraps it in a MutableCallSite; any
         // lookup failure is rethrown with the name and type in the message.
         return new MutableCallSite(lookup.findStatic(AntibotListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsE.decode("", (byte)52, 66), AntibotListener.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ChecksumDecoder.decode("", (byte)52, 67) + name + BootstrapTextsE.decode("", (byte)52, 66) + type.toString(), e);
      }
   }

   // Decrypts and caches one entry of the string table.
   private static String a(int index, long dynamicKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Builds the DES key from dynamicKey and the same constant loadStrings uses, so callers must
      // pass a dynamicKey that matches the entry.
      long key = dynamicKey ^ 0x6eL ^ 0xbfc4d23fbf118609L;
      // Each index is decrypted once and then served from the cache; two threads racing on a first
      // call may both decrypt, but they store identical text.
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte)(9 << 3), 65));
         }

         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key into eight bytes, most significant byte first: byte i is key
         // shifted left by 8*i and then right by 56, so i=1 yields the second-highest byte.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         // A zero IV, matching the one used in loadStrings.
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(keySpec), ivSpec);
         // The stored text is Base64-decoded, then decrypted, then read as UTF-8.
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   @EventHandler(
      priority = EventPriority.LOW
   )
   public void onAsyncChat(AsyncPlayerChatEvent event) {
      // Bukkit may fire this event off the main server thread, so the session lookup and evaluate
      // can run at the same time as other handlers.
      if (!event.isCancelled()) {
         PlayerSession session = this.services.sessions().sessionOf(event.getPlayer());
         // Mirrors onCommandPreprocess, but uses chatFlag and chatCancelFlag instead of the
         // command flags.
         ChatVerdict verdict = this.services.chat().evaluate(session, event.getMessage(), chatFlag != 0);
         if (verdict != null) {
            event.setCancelled(chatCancelFlag != 0);
            String reply = verdict.getReply();
            if (reply != null) {
               session.log(reply);
            }
         }

      }
   }

   /**
    * The services give access to the session registry and the chat component that every handler
    * uses.
    */
   public AntibotListener(AntibotServices services, AntibotBukkit plugin) {
      this.services = services;
      this.plugin = plugin;
   }

   // Fills the encrypted string table.
   private static void loadStrings() {
      try {
         keySeed = 4109468856812880407L;
         // Derives the key the same way a() does, by XORing the seed with the shared constant.
         long key = keySeed ^ 0xbfc4d23fbf118609L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int n = 1; n < 8; ++n) {
            keyBytes[n] = (byte)((int)(key << n * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, keyFactory.generateSecret(keySpec), ivSpec);
         int count = 1;

         for(int idx = 0; idx < count; ++idx) {
            switch (idx) {
               case 0 -> {
                  encodedStrings[0] = AccountTexts.decode("", (byte)92, 65);
                  encodedStrings[1] = BootstrapTextsD.decode("", (byte)92, 67);
               }
               case 1 -> {
                  encodedStrings[0] = CaptchaTexts.decode("", (byte)92, 69);
                  encodedStrings[1] = ConfigStringD.decode("", (byte)92, 69);
               }
               case 2 -> encodedStrings[0] = EncodedStrings03.decode("", (byte)92, 67);
               case 4 -> encodedStrings[0] = CipherStringDecryptor.decode("", (byte)92, 70);
               default -> {
               }
            }
         }

      } catch (Throwable undeclared) {
         // sneakyThrow rethrows checked cipher exceptions without declaring them; thrown from the
         // static initializer, they surface as ExceptionInInitializerError.
         throw sneakyThrow(undeclared);
      }
   }

   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onPlayerQuit(PlayerQuitEvent event) {
      // Runs at LOWEST priority, so the session leaves the chat component before listeners at
      // higher priorities see the quit.
      this.services.chat().leave(this.services.sessions().sessionOf(event.getPlayer()));
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String resolveLogMessage(int decodedIndex, long dynamicKey) {
      // Cell 0 holds this resolver's call site, linked by whichever caller gets there first; a
      // LinkageError is cached too, so every later call rethrows the same error from get().
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the target type to be exactly (int, long)String, which site() has
         // already checked against resolverType().
         return (String)((CallSite)linked.get()).getTarget().invokeExact(decodedIndex, dynamicKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to the bootstrap method, which both resolvers share.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntibotListener.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // A ReflectiveOperationException is converted into a LinkageError so it can be cached
            // and rethrown like any other link failure.
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType resolverType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String resolveKickMessage(int decodedIndex, long dynamicKey) {
      // Same scheme as resolveLogMessage, but with its own call site in cell 2.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(decodedIndex, dynamicKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each.
   private static final class CallSiteCache {
      /**
       * Cell 0 holds the log-message call site, cell 1 the bootstrap handle, and cell 2 the
       * kick-message call site.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
      /**
       * Each entry holds either a value or a LinkageError; get() decides which one the caller
       * receives.
       */
      final Object value;
      final LinkageError error;

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T) failure;
      }

      static Object constant(MethodHandle delegate, Object... arguments) {
         try {
            // Accepts only a delegate with at least two parameters whose first is a Lookup; the
            // value is passed through an identity handle typed by the class in arguments[2].
            if (delegate.type().parameterCount() >= 2 && delegate.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = MethodHandles.identity((Class<?>)arguments[2]).invoke(delegate.invokeWithArguments(arguments));
               return value;
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int index, Object value, LinkageError error) {
         // compareAndSet installs an entry only into an empty cell, and the re-read returns the
         // winner's entry, so racing callers all end up with the same cached result.
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is rethrown on every access, so a broken link keeps failing the
            // same way.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle delegate, Object... arguments) {
         try {
            // Invokes the bootstrap; the result must be a CallSite whose target type equals the
            // requested type in arguments[2], or the call fails before it is cached.
            Object result = delegate.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         Object error;
         // A LinkageError cause is reused as it stands; otherwise the exception type chooses the
         // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other gives
         // IncompatibleClassChangeError, each carrying the original cause.
         if (failure.getCause() instanceof LinkageError) {
            error = (LinkageError)failure.getCause();
         } else {
            error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            ((LinkageError)error).initCause(failure.getCause() == null ? failure : failure.getCause());
         }

         return (LinkageError)error;
      }
   }
}
