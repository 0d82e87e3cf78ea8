/*
 * Tracks players on the proxy and passes their joins, quits, chat messages and commands to the
 * context's logger, denying chat or commands when its input check returns a result. Each handler
 * gets the player's LoginSession from the context's session manager. A join is reported once per
 * player, until a disconnect removes them from connectedPlayers. Text for the join-failure log and
 * the kick message is built at run time: decryptLinked and decryptLinkedAlt resolve a cached call
 * site whose target decrypts an entry of encodedStrings with a DES key and caches the plaintext.
 * CallSiteCache keeps the resolved handles and call sites, or the LinkageError from resolving
 * them, in three slots.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.CommandExecuteEvent.CommandResult;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent.ChatResult;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotEventListener implements VelocityListenerHook {

   /**
    * The form (x >>> n | x << -n) rotates x right by n modulo 32. decryptLinked receives the AND
    * of this field and linkMaskTwo as the int argument of the linked target.
    */
   private static int linkMask = (0 >>> 164 | 0 << -164) & ~0;
   private final ChangeListener context;
   private static int linkMaskTwo = (-1 >>> 2 | -1 << -2) & ~0;
   /**
    * A thread-safe set backed by ConcurrentHashMap, holding players whose join has already been
    * reported.
    */
   private final Set<Player> connectedPlayers = ConcurrentHashMap.newKeySet();
   /**
    * The token for the join-failure log text. The kick-message token is linkKeyB XOR linkKeyC.
    */
   private static long linkKeyA = Long.reverse(-186199147948638742L);
   /**
    * Reversing the bits of zero gives zero, so the error log call receives an empty argument
    * array.
    */
   private static int emptyArgCount = Integer.reverse(0);
   private static int linkFlag = Integer.reverse(Integer.MIN_VALUE);
   private static long linkKeyB = Long.reverse(-5086115542527738390L);
   private static long linkKeyC = Long.reverse(4899916394579099648L);
   /**
    * Reverses to zero, so chat input is checked with false as the third argument of checkInput.
    */
   private static int chatFlag = Integer.reverse(0);
   /**
    * Cast to char and prepended to the command text before it is checked.
    */
   private static int commandPrefix;
   /**
    * Whether it is nonzero becomes the third argument of checkInput for commands.
    */
   private static int commandFlag;
   private static int stringCacheSize;
   private static int encodedStringCount;
   /**
    * Plaintext cache, indexed like encodedStrings. A null slot has not been decrypted yet.
    */
   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static long desKeyBits;

   static {
      // The arrays must exist before staticInit runs, because it writes encodedStrings[0] and [1].
      // Both lengths must therefore be at least two.
      commandPrefix = Integer.reverse(-201326592);
      commandFlag = 4194304 >>> 86 | 4194304 << -86;
      stringCacheSize = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << -190) & ~0;
      encodedStringCount = (32768 >>> 174 | 32768 << -174) & ~0;
      decodedStrings = new String[stringCacheSize];
      encodedStrings = new String[encodedStringCount];
      staticInit();
   }

   /**
    * The context supplies the logger and the session manager used by every handler.
    */
   public AntiBotEventListener(ChangeListener context) {
      this.context = context;
   }

   @Subscribe
   public void onServerPostConnect(ServerPostConnectEvent event) {
      // A null previous server means this is the player's first backend connection in this proxy
      // session, so server switches are skipped.
      if (event.getPreviousServer() == null) {
         Player player = event.getPlayer();
         // add returns false for a player who is already tracked, which prevents a duplicate
         // handleJoin.
         if (this.connectedPlayers.add(player)) {
            try {
               // Catches any exception from the session lookup or from handleJoin, logs it and
               // then kicks the player.
               this.context.getLogger().handleJoin(this.context.getSessionManager().getSession(player));
            } catch (Exception e) {
               AppLogger.error(
                  decryptLinked(linkMask & linkMaskTwo, linkKeyA),
                  (Throwable)e,
                  new Object[emptyArgCount]
               );
               player.disconnect(ChatComponents.toComponent(decryptLinkedAlt(linkFlag, linkKeyB ^ linkKeyC)));
            }
         }
      }
   }

   @Subscribe
   public void onDisconnect(DisconnectEvent event) {
      Player player = event.getPlayer();
      // Removing the player first means a later rejoin is reported again. handleQuit runs even for
      // a player who was never added.
      this.connectedPlayers.remove(player);
      this.context.getLogger().handleQuit(this.context.getSessionManager().getSession(player));
   }

   @Subscribe
   public void onPlayerChat(PlayerChatEvent event) {
      // Skips events that another listener has already denied.
      if (event.getResult().isAllowed()) {
         LoginSession loginSession = this.context.getSessionManager().getSession(event.getPlayer());
         // A null result leaves the message allowed and untouched.
         NullableText text = this.context.getLogger().checkInput(loginSession, event.getMessage(), chatFlag != 0);
         if (text != null) {
            event.setResult(ChatResult.denied());
            String message = text.getText();
            // A denial with null text blocks the message without telling the player.
            if (message != null) {
               loginSession.sendMessage(message);
            }
         }
      }
   }

   @Subscribe
   public void onCommandExecute(CommandExecuteEvent event) {
      if (event.getResult().isAllowed()) {
         CommandSource commandSender = event.getCommandSource();
         // Console and other non-player sources pass through unchecked.
         if (commandSender instanceof Player) {
            LoginSession loginSession = this.context.getSessionManager().getSession(commandSender);
            NullableText text = this.context
               .getLogger()
               .checkInput(loginSession, (char)commandPrefix + event.getCommand(), commandFlag != 0);
            if (text != null) {
               event.setResult(CommandResult.denied());
               String message = text.getText();
               if (message != null) {
                  loginSession.sendMessage(message);
               }
            }
         }
      }
   }

   /**
    * Builds eight key bytes from desKeyBits XOR a constant, most significant byte first, and fills
    * encodedStrings. Any failure is rethrown unchecked, which fails class initialisation.
    */
   private static void staticInit() {
      try {
         desKeyBits = 6322579511569176221L;
         long keyBits = desKeyBits ^ 0x1402bc1aef286009L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(keyBits >>> 56);

         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then right by 56 isolates byte i counted from the top. For
            // example, i = 1 keeps bits 55 to 48.
            keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
         }

         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Fills the encoded string table; only the first pass runs
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encodedStrings[0] = JoinFailureText.decodeFirst("", (byte) 10, 65);
                  encodedStrings[1] = MessageText.decodeSecond("", (byte) 10, 66);
                  break;
               case 1:
                  encodedStrings[0] = ReserveText.decodeFirst("", (byte) 10, 65);
                  encodedStrings[1] = ExtraText.decodeFirst("", (byte) 10, 65);
                  break;
               case 2:
                  encodedStrings[0] = FallbackText.decodeThird("", (byte) 10, 67);
                  break;
               case 4:
                  encodedStrings[0] = ReserveText.decodeSecond("", (byte) 10, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets the caught Throwable escape a static block without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as RuntimeException, so checked throwables pass without a throws clause. The
    * return type lets callers write "throw".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
      throw (T)ex;
   }

   // Decrypts the encoded string at the given index with a DES key derived from the token and caches it.
   // Looked up by name from the call site bootstrap.
   private static String a(int stringIndex, long token) throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
      // The key depends on the caller's token, so each entry decrypts only with its own token.
      long keyBits = token ^ 0x22L ^ 0x1402bc1aef286009L;
      // Decrypts only on first use of an index. Later calls return the cached plaintext.
      if (decodedStrings[stringIndex] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to create the cipher or key factory becomes an unchecked exception with a
            // fixed message.
            throw new RuntimeException(CipherErrorText.decodeThird("", (byte) 116, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(keyBits >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted, and read as UTF-8.
         decodedStrings[stringIndex] = new String(
            cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])), StandardCharsets.UTF_8
         );
      }

      return decodedStrings[stringIndex];
   }

   /**
    * Looks up a static method of this class by a name built from bytes and a descriptor from
    * DescriptorText. It adapts the method to invokedType and wraps it in a MutableCallSite. Lookup
    * failures are wrapped with the requested name and type in the message.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
      try {
         return new MutableCallSite(
            caller.findStatic(
               AntiBotEventListener.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  DescriptorText.decodeThird("", (byte) 48, 67), AntiBotEventListener.class.getClassLoader()
               )
            )
               .asType(invokedType)
         );
      } catch (Exception e) {
         throw new RuntimeException(
            MessageText.decodeSixth("", (byte) 48, 70) + invokedName + TypeText.decodeFifth("", (byte) 48, 69)
               + invokedType.toString(),
            e
         );
      }
   }

   /**
    * (int, long) returning String. It must match the invokeExact call in decryptLinked and
    * decryptLinkedAlt exactly.
    */
   private static MethodType decryptType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * The signature the bootstrap handle is looked up with: lookup, name and type, returning
    * Object.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decryptLinked(int mask, long token) {
      // Slot 0 holds the call site used for the join-failure log text.
      CallSiteCache cache = CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(
               0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            // Caching the LinkageError makes every later call rethrow the same error instead of
            // retrying resolution.
            cache = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match exactly, so the (String) cast and the (int,
         // long) arguments are required.
         return (String)((CallSite)cache.get()).getTarget().invokeExact(mask, token);
      } catch (Throwable thrown) {
         // Passes the target's throwable on unchanged as an unchecked throw.
         throw CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Same as decryptLinked, but it uses slot 2, so the kick message gets its own call site.
    */
   private static String decryptLinkedAlt(int mask, long token) {
      CallSiteCache cache = CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(
               2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null
            );
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(mask, token);
      } catch (Throwable thrown) {
         throw CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle to the bootstrap method shared by both call sites.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache cache = CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(AntiBotEventListener.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException exception) {
            // Reflective lookup failures are turned into the matching LinkageError before caching.
            cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   /**
    * A slot value that either holds a result or rethrows the error recorded when resolving it.
    */
   private static final class CallSiteCache {

      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<AntiBotEventListener.CallSiteCache> cells = new AtomicReferenceArray<>(3);

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static AntiBotEventListener.CallSiteCache keep(int slot, Object value, LinkageError error) {
         // compareAndSet stores only into an empty slot. Threads that race all return the first
         // stored entry.
         cells.compareAndSet(slot, null, new AntiBotEventListener.CallSiteCache(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A stored error is rethrown on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap and checks that it returned a CallSite whose target type equals the
       * requested type.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            // Errors pass through unchanged. Any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause when it is already a LinkageError. Otherwise it maps the exception to
       * the matching error, defaulting to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      /**
       * Rethrows any throwable as unchecked, like rethrow in the outer class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T)exception;
      }
   }
}
