/*
 * Hooks player joins on a Bukkit server and, for each player whose connection is online, puts a
 * new AntiBotHandler2 into that player's Netty channel pipeline just ahead of an existing handler.
 * The two handler names and the message sent when the insertion fails are kept in a table of
 * Base64 text decrypted with a DES key. The static initializer fills that table, and a() decrypts
 * an entry on first request and caches it. Each resolve method reaches a() through a
 * MutableCallSite that is built once and kept, along with any linking error, in the shared
 * four-slot CallSiteLinkage table.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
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
import org.bukkit.event.player.PlayerJoinEvent;

class PlayerJoinListener implements AntibotModule {
   /**
    * Table index and key handed to a() for the message sent when insertion fails; the static block
    * sets fallbackIndex to 2.
    */
   private static int fallbackIndex;
   private static long fallbackKey;
   final ChannelInjector2 plugin;
   final ConnectionListener2 packetInjector;
   /**
    * Table index and key for the name given to the inserted handler; the static block sets the
    * index to 1.
    */
   private static long handlerNameKey;
   private static int handlerNameIndex;
   /**
    * Integer.reverse(0) is 0, so the base handler's name is table entry 0.
    */
   private static int beforeHandlerIndex = Integer.reverse(0);
   /**
    * XORed with longKeyB in onPlayerJoin to form the key for entry 0.
    */
   private static long xorKey;
   private static long longKeyB;
   private static int decodedCount;
   /**
    * Decrypted text by index, null until first requested; both tables get length 3 in the static
    * block.
    */
   private static String[] decodedStrings;
   private static int encodedCount;
   private static long desKeySeed;
   private static String[] encodedStrings;

   // Decrypts the encoded string at the given index once and caches the result.
   // The call sites look this method up by its name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // A null slot means not yet decrypted; after the first call the cached string is returned
      // without building a cipher.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CaseTextDecoderC.decode("", (byte)26, 65));
         }

         // The caller's key is XORed with two constants, so the same index with another key yields
         // different DES key bytes.
         long keyBits = key ^ 0x37L ^ 0x2b26405610b7944fL;
         byte[] keyBytes = new byte[8];
         // Bytes are laid out big-endian: byte 0 takes bits 63..56, and for byte i the left shift
         // by i*8 drops the higher bytes before >>>56 brings byte i down, e.g. i=1 takes bits
         // 55..48.
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(keySpec), iv);
         // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached in the same
         // slot.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static MethodType bootstrapType() {
      // Signature (Lookup, String, MethodType) returning Object, which matches bootstrapCallSite.
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * packetInjector is handed to every AntiBotHandler2 this listener creates.
    */
   PlayerJoinListener(ChannelInjector2 plugin, ConnectionListener2 packetInjector) {
      this.plugin = plugin;
      this.packetInjector = packetInjector;
   }

   /**
    * LOWEST priority makes this listener run before listeners of higher priority for the same
    * join.
    */
   @EventHandler(
      priority = EventPriority.LOWEST
   )
   public void onPlayerJoin(PlayerJoinEvent event) {
      // While plugin.disabled is set, joins pass through with no handler added.
      if (!this.plugin.disabled) {
         Player player = event.getPlayer();
         Channel channel = this.plugin.getChannel(player);
         PlayerConnection connection = this.plugin.host.getConnectionManager().getConnection(player);
         if (connection.isOnline()) {
            try {
               // Inserts a fresh handler bound to this connection, named by entry 1, directly
               // before the handler named by entry 0.
               channel.pipeline().addBefore(resolveBeforeName(beforeHandlerIndex, longKeyB ^ xorKey), resolveHandlerName(handlerNameIndex, handlerNameKey), new AntiBotHandler2(this.packetInjector, connection));
            } catch (NoSuchElementException e) {
               // Netty's addBefore throws NoSuchElementException when the base name is not in the
               // pipeline; the player is then sent entry 2 instead.
               connection.sendAsync(resolveFallbackName(fallbackIndex, fallbackKey));
            }

         }
      }
   }

   private static void initEncryptedStrings() {
      try {
         desKeySeed = -8970876157441927034L;
         // Same derivation as in a(), with the seed standing in for the caller's key.
         long keyBits = desKeySeed ^ 0x2b26405610b7944fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, keyFactory.generateSecret(keySpec), iv);
         // With count at 1 the loop runs once and takes case 0, which fills slots 0, 1 and 2,
         // matching the before-name, handler-name and fallback indices.
         int count = 1;

         for(int step = 0; step < count; ++step) {
            switch(step) {
            case 0:
               encodedStrings[0] = StringDecoderB3.decode("", (byte)24, 70);
               encodedStrings[1] = StringDecoderA.decode("", (byte)24, 68);
               encodedStrings[2] = MessageCatalogA.decode("", (byte)24, 66);
               break;
            case 1:
               encodedStrings[0] = DescriptorCatalog.decode("", (byte)24, 67);
               encodedStrings[1] = MessageCatalogM.decode("", (byte)24, 70);
               encodedStrings[2] = StringDecoderTwo.decode("", (byte)24, 70);
               break;
            case 2:
               encodedStrings[0] = MessageCatalogN.decode("", (byte)24, 70);
               break;
            case 4:
               encodedStrings[0] = MessageCatalogJ.decode("", (byte)24, 70);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves the static initializer unchanged, so the class
         // fails to initialize.
         throw sneakyThrow(thrown);
      }

   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so a checked throwable passes without a throws clause; the return
      // type lets callers write throw.
      throw (T) thrown;
   }

   // Links call site 0 on first use and invokes it.
   private static String resolveBeforeName(int index, long key) {
      // Cell 0 belongs to this resolver, cells 2 and 3 to the other two, cell 1 to the bootstrap
      // handle.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            // Storing the error makes every later call rethrow that same error from get() instead
            // of linking again.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which site() has checked.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // The bootstrap handle is found once and shared by all three resolvers.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerJoinListener.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into LinkageErrors so they can be stored in a cell.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds the static target in this class using a descriptor built at run time, adapts it
         // with asType to the requested type and wraps it in a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(PlayerJoinListener.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogF.decode("", (byte)2, 67), PlayerJoinListener.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The failure message carries the requested name and type, with the cause attached.
         throw new RuntimeException(DescriptorStringDecoder.decode("", (byte)2, 66) + name + MessageCatalogU.decode("", (byte)2, 67) + type.toString(), e);
      }
   }

   // Links call site 2 on first use and invokes it.
   private static String resolveHandlerName(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType stringIntLongType() {
      // (int, long) returning String, the shape shared by a() and the three resolvers.
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   // Links call site 3 on first use and invokes it.
   private static String resolveFallbackName(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   static {
      longKeyB = Long.reverse(6996594875874443713L);
      xorKey = Long.reverse(-1441151880758558720L);
      // A rotate right by 26 (218 mod 32): 2^26 >>> 26 is 1 and the left shift by 6 overflows to
      // 0, so the index is 1; the lines below work the same way, giving 2 and two counts of 3.
      handlerNameIndex = 67108864 >>> 218 | 67108864 << -218;
      handlerNameKey = Long.reverse(-8279615060166278719L);
      fallbackIndex = (8388608 >>> 182 | 8388608 << -182) & ~0;
      fallbackKey = Long.reverse(-8279615060166278719L);
      decodedCount = 12288 >>> 204 | 12288 << ~204 + 1;
      encodedCount = (805306368 >>> 60 | 805306368 << ~60 + 1) & ~0;
      // Arrays are sized before initEncryptedStrings runs, since it writes into encodedStrings.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initEncryptedStrings();
   }

   private static final class CallSiteLinkage {
      /**
       * Four slots: 0, 2 and 3 hold call sites, 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first store into an empty slot wins; a thread that loses the race gets the
         // winner's entry back.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored linking error is thrown again on each access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            // arguments[2] is the MethodType the resolver passed; a target of any other type is
            // rejected and the catch below wraps it in BootstrapMethodError.
            if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            }

            throw new WrongMethodTypeException();
         } catch (Error error) {
            // Errors, BootstrapMethodError included, pass through unwrapped.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap that takes fewer than two parameters or does not take a Lookup
            // first.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            Object result = bootstrap.invokeWithArguments(arguments);
            // identity on the class in arguments[2] casts the bootstrap result to that type.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(result);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         Object error;
         // A cause that is already a LinkageError is returned as it is.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
            return (LinkageError)error;
         } else {
            // IncompatibleClassChangeError is the default, replaced by the access, method or field
            // error matching the exception; the cause becomes the original cause, or the exception
            // itself when it has none.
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

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as sneakyThrow, used for failures raised while invoking a call
         // site.
         throw (T) thrown;
      }
   }
}
