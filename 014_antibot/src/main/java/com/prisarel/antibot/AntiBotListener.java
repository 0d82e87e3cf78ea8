/*
 * Listens to proxy events to run the anti-bot message checks. On a player's first connection it
 * installs a client-settings handler and, if that succeeds, registers the player with the plugin's
 * message registry. On chat it asks the registry whether to block the message, and on disconnect
 * it unregisters the player. Log and reply texts come from a static table of encrypted strings.
 * Those strings are reached through call sites that are linked lazily and cached once in a shared
 * atomic array, and the static initializer fills the table before any handler can run.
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

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

public class AntiBotListener implements BungeeListener {

   private static int argCount = Integer.reverse(0);
   private static int cancelFlag = 65536 >>> 144 | 65536 << ~144 + 1;
   private static int siteSeedA = Integer.reverse(0);
   private static int siteSeedB = Integer.reverse(-1);
   private static int siteIndex = 1048576 >>> 212 | 1048576 << ~212 + 1;
   private static int stringTableSize = 1 >>> 63 | 1 << -63;
   private static int stringCacheSize = 4194304 >>> 21 | 4194304 << -21;
   /**
    * Cache of decrypted strings indexed like encodedStrings; a null slot means that entry has not
    * been decrypted yet.
    */
   private static String[] decodedStrings = new String[stringCacheSize];
   /**
    * Base64 cipher text per index, filled by initStrings and read by a() on a cache miss.
    */
   private static String[] encodedStrings = new String[stringTableSize];
   private static long cipherKeyLong;
   private static long keyLong = Long.reverse(-5560296601694185000L);
   private static long xorKeyA = Long.reverse(-1525071335570220584L);
   private static long xorKeyB = Long.reverse(6341068275337658368L);
   /**
    * Owning plugin; every handler reaches the player resolver and the message registry through it.
    */
   private final AntiBotPlugin core;


   /**
    * Builds a mutable call site whose target is the static method a() of this class, adapted with
    * asType to the requested type. Any lookup or adaptation failure is wrapped in a
    * RuntimeException whose message carries the requested name and type.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(
            AntiBotListener.class, new String(new byte[]{(byte)('a')}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte)36, 69), AntiBotListener.class.getClassLoader())
         ).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderD.decode("", (byte)36, 68) + name + StringDecoderL.decode("", (byte)36, 68) + type.toString(), e);
      }
   }
   @EventHandler
   public void onPlayerDisconnect(PlayerDisconnectEvent event) {
      // Resolves the proxy player to the plugin's sender wrapper before unregistering, matching
      // how onServerSwitch registered it.
      this.core.getMessages().unregister(this.core.getPlayerResolver().resolve(event.getPlayer()));
   }
   // Looked up by name from createCallSite; decrypts and caches the string at the given index.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends only on the seed, not on the index, so every entry is decrypted with the
      // key derived from the seed passed in.
      long key = seed ^ 0x1aL ^ 0x105c00dcf7f723bL;
      // Decrypts only on a cache miss; later calls for the same index return the cached text.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderL.decodeCipherError("", (byte)48, 66));
         }

         // Splits the key big-endian into 8 bytes: byte i is the key shifted left by 8*i and then
         // right by 56, so 0x0102030405060708 gives 01, 02, ... 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the DES key comes from the bytes above and the IV is a
         // fresh 8-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and caches the plaintext as UTF-8 text.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Runs once from the static initializer. It derives a key in the same way a() does and prepares
    * a cipher, then fills encodedStrings through the switch. Any throwable is rethrown unchanged,
    * so class initialization fails.
    */
   private static void initStrings() {
      try {
         cipherKeyLong = 1989232360207133527L;
         long key = cipherKeyLong ^ 0x105c00dcf7f723bL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int count = 1;
         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = StringDecoderF.decode("", (byte)17, 69);
                  encodedStrings[1] = StringDecoderK.decode("", (byte)17, 67);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderF3.decode("", (byte)17, 68);
                  encodedStrings[1] = StringDecoderE.decode("", (byte)17, 65);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoder2.decode("", (byte)17, 66);
                  break;
               case 4:
                  encodedStrings[0] = DescriptorDecoder3.decode("", (byte)17, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets a checked throwable leave this method without a throws clause.
         throw rethrow(thrown);
      }
   }

   /**
    * The priority value sets where this handler falls in the proxy's order of chat handlers.
    */
   @EventHandler(
      priority = -32
   )
   public void onChat(ChatEvent event) {
      // Messages that are already cancelled are skipped, so nothing is rechecked and no second
      // reply is sent.
      if (!event.isCancelled()) {
         Connection sender = event.getSender();
         // Only player senders are checked; chat from other connection types passes through
         // untouched.
         if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            PlayerSender connection = this.core.getPlayerResolver().resolve(player);
            // A non-null result means block; null lets the message through. isCommand tells the
            // check whether the text is a command.
            MessageHolder result = this.core.getMessages().check(connection, event.getMessage(), event.isCommand());
            if (result != null) {
               event.setCancelled(cancelFlag != 0);
               String reply = result.getMessage();
               // The reply is optional: a blocked message with a null reply is dropped without a
               // word to the player.
               if (reply != null) {
                  connection.write(reply);
               }
            }
         }
      }
   }

   public AntiBotListener(AntiBotPlugin core) {
      this.core = core;
   }

   @EventHandler
   public void onServerSwitch(ServerSwitchEvent event) {
      // getFrom is null only on the player's initial connection, so this registration runs once
      // per proxy session and not on later server switches.
      if (event.getFrom() == null) {
         ProxiedPlayer player = event.getPlayer();
         PlayerSender connection = this.core.getPlayerResolver().resolve(player);
         // Registration goes ahead only when installHandler reports success for this player.
         if (ClientSettingsHandler.installHandler(this.core, player, connection)) {
            try {
               this.core.getMessages().register(connection);
            } catch (Exception e) {
               // A registration failure is logged with its exception, and the player gets an
               // asynchronous message; both texts come from the decrypted string table.
               Logger2.log(decryptSiteA(siteSeedA & siteSeedB, keyLong), e);
               connection.sendMessageAsync(decryptSiteB(siteIndex, xorKeyA ^ xorKeyB));
            }
         }
      }
   }


    /**
     * Holds one linkage outcome per slot, either a value or a LinkageError. Slots are shared
     * across threads through an atomic array, so each slot is decided once and a failure is
     * replayed to every later caller.
     */
    private static final class CallSiteCache {
        /**
         * Slot 0 holds the call site for decryptSiteA, slot 1 the bootstrap handle, and slot 2 the
         * call site for decryptSiteB.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer wins through compareAndSet; a losing thread reads back the stored
         * winner, so all threads see the same outcome.
         */
        static CallSiteCache keep(int index, Object result, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(result, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It checks that the result is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle binder, Object... arguments) {
            try {
                Object value = binder.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a binder that takes a Lookup first and has at least two parameters. Its result
         * is passed through an identity handle for the class in arguments[2], which throws if the
         * result is not of that type.
         */
        static Object constant(MethodHandle binder, Object... arguments) {
            try {
                if (binder.type().parameterCount() < 2 || binder.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(binder.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error counterparts,
         * and anything else maps to IncompatibleClassChangeError, with the original cause
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();


            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        /**
         * T is inferred as unchecked at the call site, so any throwable escapes undeclared; it
         * never returns, and the return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links slot 0 once, then calls the site's target with invokeExact. This needs the exact (int,
     * long) String type that site() already verified.
     */
    private static String decryptSiteA(int index, long seed) {
        CallSiteCache result = CallSiteCache.cells.get(0);
        if(result == null) {
            try { result = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
            catch (LinkageError error) { result = CallSiteCache.keep(0, null, error); }
        }
        try { return (String) ((CallSite) result.get()).getTarget().invokeExact(index, seed); }
        catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
    }
        /**
         * Looks up the bootstrap method once and caches it in slot 1. Reflective failures are
         * converted by failure() and cached, so later calls rethrow the same LinkageError.
         */
        private static MethodHandle bootstrapHandle() {
            CallSiteCache cached = CallSiteCache.cells.get(1);
            if(cached == null) {
                try {
                    cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotListener.class, "", bootstrapType()), null);
                }
                catch (ReflectiveOperationException exception) {
                    cached = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
                }
                catch (LinkageError error) {
                    cached = CallSiteCache.keep(1, null, error);
                }
            }
            return (MethodHandle) cached.get();
        }

        /**
         * Matches the parameter list and Object return type of createCallSite.
         */
        private static MethodType bootstrapType() {
            Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Same (int, long) to String shape as a(), which invokeExact in both decrypt sites relies
         * on.
         */
        private static MethodType decryptType() {
            Class<?>[] parameters = new Class<?>[]{int.class, long.class};
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * Works like decryptSiteA but caches its site in slot 2, so the two sites are linked and
         * fail independently.
         */
        private static String decryptSiteB(int index, long seed) {
            CallSiteCache result = CallSiteCache.cells.get(2);
            if(result == null) {
                try { result = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
                catch (LinkageError error) { result = CallSiteCache.keep(2, null, error); }
            }
            try { return (String) ((CallSite) result.get()).getTarget().invokeExact(index, seed); }
            catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
        }
   static {
      // Fills the encoded table when the class loads, before any handler can call the decrypt
      // sites.
      initStrings();
   }
}
