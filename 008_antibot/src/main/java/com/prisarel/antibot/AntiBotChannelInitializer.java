/*
 * Screens each new channel: initChannel takes the remote address, or the parent's local address
 * when there is none, forcibly closes the channel if the plugin config blocks that address, and
 * otherwise passes the wrapped initializer, channel and address to the listener. exceptionCaught
 * closes the context and logs the throwable with a message from decryptSite. That message is made
 * lazily: decryptSite links a call site through a bootstrap handle, both cached in Linkage, and
 * invokes it. The static initializer must size both string arrays and fill encryptedStrings before
 * any decryption runs.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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

class AntiBotChannelInitializer extends ChannelInitializer<Channel> {
   
   final BungeeGuard plugin;
   final ChannelInitListener listener;
   /**
    * Not run here; it only reaches listener.handle for channels whose address is not blocked.
    */
   final ChannelInitializer initializer;
   
   AntiBotChannelInitializer(final BungeeGuard plugin, final ChannelInitListener listener, final ChannelInitializer initializer) {
      this.plugin = plugin;
      this.listener = listener;
      this.initializer = initializer;
   }
   
   @Override
   protected void initChannel(final Channel channel) {
      SocketAddress address = channel.remoteAddress();
      // With no remote address, the parent channel's local address is checked instead; parent()
      // must then be non-null or this throws NullPointerException.
      if (address == null) {
         address = channel.parent().localAddress();
      }
      if (plugin.mainConfig.isBlocked(address)) {
         // closeForcibly shuts the channel at once, and the return keeps a blocked address from
         // ever reaching the listener or the wrapped initializer.
         channel.unsafe().closeForcibly();
         return;
      }
      listener.handle(initializer, channel, address);
   }
   
   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
      // Closing comes first, so the channel is shut even if building the log message throws.
      ctx.close();
      ConsoleLogger.error(decryptSite(siteIndex, siteKey ^ siteKeyMask), throwable);
   }

   /**
    * Cache of decrypted text, one slot per entry of encryptedStrings, filled on first use.
    */
   static String[] decryptedStrings;

   /**
    * Reversing the bits of 0 yields 0, so the logged message comes from slot 0.
    */
   static int siteIndex = Integer.reverse(0);

   /**
    * decryptSite receives siteKey ^ siteKeyMask, computed at each call rather than stored.
    */
   static long siteKey = Long.reverse(1310269168300675982L);

   static String[] encryptedStrings;

   static int decryptedSize;

   static long seed;

   static int encryptedSize;

   static long siteKeyMask = Long.reverse(3458764513820540928L);

   static {
      // Integer.MIN_VALUE has only its top bit set; reversed, that becomes bit 0, so decryptedSize
      // is 1.
      decryptedSize = Integer.reverse(Integer.MIN_VALUE);
      // Shift counts use their low five bits: 196 & 31 = 4, so 16 >>> 4 = 1; ~196 + 1 = -196,
      // whose low five bits are 28, and 16 << 28 overflows to 0; the result is 1 | 0 = 1.
      encryptedSize = (16 >>> 196 | 16 << ~196 + 1) & ~0;
      decryptedStrings = new String[decryptedSize];
      encryptedStrings = new String[encryptedSize];
      // Must follow the array allocation, because initStrings writes encryptedStrings[0].
      initStrings();
   }
   
   // Decrypts the string at the given index once and caches it; looked up by name from bootstrap
   private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with fixed constants; the result must equal the key used to
      // encrypt the entry, or doFinal fails or yields wrong text.
      final long n3 = n2 ^ 0xcL ^ 0x2501715cb50741cdL;
      if (AntiBotChannelInitializer.decryptedStrings[n] == null) {
         final Cipher instance;
         final SecretKeyFactory instance2;
         try {
            instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         }
         catch (Exception cause) {
            throw new RuntimeException(MessageDecoderE.decrypt("", (byte)125, 69));
         }
         final byte[] array = new byte[8];
         // Splits n3 into big-endian bytes: shifting left by 8i and then right by 56 keeps byte i
         // from the top, so 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
         array[0] = (byte)(n3 >>> 56);
         for (int i = 1; i < 8; ++i) {
            array[i] = (byte)(n3 << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the key comes from DESKeySpec over the eight bytes, with
         // an all-zero IV.
         instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
         // Storing the text means later calls for this index skip the cipher entirely.
         AntiBotChannelInitializer.decryptedStrings[n] = new String(instance.doFinal(Base64.getDecoder().decode(AntiBotChannelInitializer.encryptedStrings[n])), StandardCharsets.UTF_8);
      }
      return AntiBotChannelInitializer.decryptedStrings[n];
   }
   
   private static Object bootstrap(final MethodHandles.Lookup lookup, String s, final MethodType type) {
      try {
         // The found static method is adapted with asType to the requested type, so Linkage.site's
         // exact type check holds once this returns.
         return new MutableCallSite(lookup.findStatic(AntiBotChannelInitializer.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptorA.decode("", (byte)101, 68), AntiBotChannelInitializer.class.getClassLoader())).asType(type));
      }
      catch (Exception ex) {
         // Failures name the requested site name and type in the message and keep the cause.
         throw new RuntimeException(Decoder2.decipher("", (byte)101, 67) + s + CountDecoder.unscramble("", (byte)101, 66) + type.toString(), ex);
      }
   }
   
   private static void initStrings() {
      try {
         seed = 8199556337479251016L;
         // Same derivation as in a: a fixed seed XORed with the same constant gives the 64-bit
         // key.
         final long n = seed ^ 0x2501715cb50741cdL;
         final Cipher instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         final byte[] array = new byte[8];
         array[0] = (byte)(n >>> 56);
         for (int i = 1; i < 8; ++i) {
            array[i] = (byte)(n << i * 8 >>> 56);
         }
         instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
         final int count = 1;
         // With count fixed at 1, only r = 0 runs, so slot 0 is filled from StringVault.
         for (int r = 0; r < count; ++r) {
            switch (r) {
               case 0:
                  encryptedStrings[0] = StringVault.decipher("", (byte)69, 67);
                  break;
               case 1:
                  encryptedStrings[0] = TextVault.decipher("", (byte)69, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringPool.unscramble("", (byte)69, 66);
                  break;
               case 4:
                  encryptedStrings[0] = TextPool.unscramble("", (byte)69, 66);
                  break;
               default:
                  break;
            }
         }
      }
      catch (Throwable t) {
         // Any failure leaves the static initializer as is, and the JVM then reports class
         // initialization as failed.
         throw rethrow(t);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
      // The cast to T is erased, so any Throwable, checked or not, propagates unchanged; the
      // declared return type lets callers write throw rethrow(t).
      throw (T)ex;
   }

   private static String decryptSite(int index, long key) {
      // Cell 0 holds the linked call site, so linking happens at most once and later calls reuse
      // it.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
         } catch (LinkageError error) {
            // A LinkageError is cached too, so every later call rethrows it from get() instead of
            // linking again.
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the target type to be exactly (int, long) String, which Linkage.site
         // has checked.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle the same way cell 0 caches the call site.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(AntiBotChannelInitializer.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError before caching.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Lazily links and caches the call site and bootstrap handle, remembering any linkage failure
   private static final class Linkage {
      /**
       * Slot 0 holds the call site and slot 1 the bootstrap handle; a slot is null until first
       * linked.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty slot, and reading the slot back gives every
         // racing caller the first stored result.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored failure is thrown on every access, never only once.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType, so a site whose target type differs is
            // refused.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take a Lookup first and at least one more parameter.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through identity for the class in arguments[2] converts it to
            // that type, throwing if it cannot.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // IncompatibleClassChangeError is the fallback when no more specific error type matches.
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
         // The new error's cause is the original cause, or the exception itself when there is
         // none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same erased-cast rethrow as rethrow, so callers can write throw Linkage.pass(thrown).
         throw (T) thrown;
      }
   }
}
