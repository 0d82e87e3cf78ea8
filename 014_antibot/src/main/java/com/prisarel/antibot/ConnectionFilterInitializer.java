/*
 * Decides, for each new Netty channel, whether the connection may stay open, and logs rejections
 * and errors with message text kept encrypted in the class. initChannel asks the handler's
 * settings whether the channel and its address are allowed. If not, it puts a blocking handler at
 * the front of the pipeline, then checks again on the channel's event loop and either closes the
 * channel or removes the blocker. Log text comes from the stringSite methods: each links a call
 * site once through bootstrap, whose target is the static decryptor a. That decryptor turns
 * entries of the table filled by loadEncryptedStrings into plain text and caches the result per
 * index.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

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

class ConnectionFilterInitializer extends ChannelInitializer<Channel> {
   /**
    * Shared with whoever built this initializer; its closed flag and its settings are read again
    * for every new channel, so changes take effect on the next connection.
    */
   final AntiBotHandler settings;

   private static int messageIndex;
   private static int handlerSlot;
   private static int handlerArraySize;
   private static int labelIndex;
   private static int tagIndex;
   private static long labelKey;
   private static long tagKey;
   private static long tagMask;
   private static int errorArgCount;
   private static int closeArgCount;
   private static int decryptedCacheSize;
   private static int encryptedTableSize;
   private static long stringKey;
   private static int noArgCount;
   private static long messageKey;
   private static long messageMask;
   private static long closeKey;
   private static long closeMask;
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private static int closeIndex;

   static {
      // Worked values of these reversals: Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit
      // 0, giving 1, so the handler array below has exactly one slot; Integer.reverse(0) stays 0.
      handlerArraySize = Integer.reverse(Integer.MIN_VALUE);
      handlerSlot = Integer.reverse(0);
      messageIndex = Integer.reverse(0);
      messageKey = Long.reverse(-1413512035566238896L);
      messageMask = Long.reverse(4323455642275676160L);
      errorArgCount = 0 >>> 98 | 0 << ~98 + 1;
      // The four indexes come out as 1 for close, 2 for label (bit 30 moves to bit 1) and 3 for
      // tag (bits 31 and 30 move to bits 0 and 1), with message at 0, so each log message reads
      // its own table entry.
      closeIndex = Integer.reverse(-2147483648);
      closeKey = Long.reverse(-1413512035566238896L);
      closeMask = Long.reverse(4323455642275676160L);
      closeArgCount = 0 >>> 49 | 0 << -49;
      labelIndex = Integer.reverse(1073741824);
      labelKey = Long.reverse(-3431124668628221104L);
      tagIndex = Integer.reverse(-1073741824);
      tagKey = Long.reverse(-1413512035566238896L);
      tagMask = Long.reverse(4323455642275676160L);
      noArgCount = 0 >>> 95 | 0 << -95;
      // 524288 is 2^19, so the left part is 2^19 >>> 17 = 4; the right shift count ~17+1 = -17 is
      // masked to 15, which pushes the bit past int range and gives 0, so the cache size is 4,
      // matching the 4 from Integer.reverse(2^29) below.
      decryptedCacheSize = 524288 >>> 17 | 524288 << ~17 + 1;
      encryptedTableSize = Integer.reverse(536870912);
      decryptedStrings = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedTableSize];
      // Must run last in the static block, because it writes into encryptedStrings and needs the
      // array created on the line above.
      loadEncryptedStrings();
   }

   ConnectionFilterInitializer(AntiBotHandler handler) {
      this.settings = handler;
   }

   protected void initChannel(Channel channel) {

      try {
         // A closed handler leaves new channels untouched: no blocker is added and no check is
         // made.
         if (this.settings.closed) {
            return;
         }

         SocketAddress remote = channel.remoteAddress();
         // Falls back to the parent (server) channel's local address when the child has no remote
         // address yet, so isAllowed always gets a non-null address in the common case.
         SocketAddress address = remote != null ? remote : channel.parent().localAddress();
         if (!this.settings.settings.isAllowed(channel, address)) {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] handlers = new ChannelHandler[handlerArraySize];
            // Putting the blocker first in the pipeline means it sees inbound events before any
            // other handler while the decision is pending.
            handlers[handlerSlot] = ConnectionBlockHandler.INSTANCE;
            pipeline.addFirst(handlers);
            // Re-check on the event loop; close the channel if it is still rejected.
            channel.eventLoop().execute(() -> {
               // The check is repeated on the event loop; only if it still fails is the channel
               // closed, otherwise the blocker is taken out by class and traffic continues
               // normally.
               if (!this.settings.settings.isAllowed(channel, address)) {
                  // Label and tag strings are looked up through separate call sites; the tag seed
                  // is combined with its mask by XOR before decryption, while the label seed is
                  // passed unchanged.
                  Logger2.log(stringSite0(labelIndex, labelKey) + channel + stringSite1(tagIndex, tagKey ^ tagMask), new Object[noArgCount]);
                  channel.close();
               } else {
                  channel.pipeline().remove(ConnectionBlockHandler.class);
               }

            });
         }
      } catch (Exception e) {
         // Any failure during setup is logged with the channel appended rather than thrown, so one
         // bad channel does not reach Netty's own initializer error path.
         Logger2.logError(stringSite2(messageIndex, messageKey ^ messageMask) + channel, e, new Object[errorArgCount]);
      }
   }

   public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
      // The channel is closed before the error is logged, so a failure in logging cannot leave the
      // connection open.
      context.close();
      Logger2.logError(stringSite3(closeIndex, closeKey ^ closeMask), cause, new Object[closeArgCount]);
   }

   // Decrypts and caches the string at the given index; linked by name from the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is folded with two constants by XOR to form the 64-bit key; callers therefore
      // pass a seed, not the key itself, and the same index must always arrive with the same seed
      // or the cached text would not match.
      long key = seed ^ 0x3cL ^ 0x52ee0df30d487004L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A missing cipher or key factory is turned into an unchecked RuntimeException, so
            // callers see no checked exception from lookup.
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder01.decode("", (byte)112, 69));
         }

         byte[] keyBytes = new byte[8];
         // The key is split big-endian into 8 bytes: byte 0 is the top 8 bits, and byte n is taken
         // by shifting left 8n bits and then right 56, e.g. byte 1 holds bits 55 to 48.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int shift = 1; shift < 8; ++shift) {
            keyBytes[shift] = (byte)((int)(key << shift * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the same input always
         // decrypts to the same text.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text; it is decoded to bytes, decrypted, read as UTF-8 and
         // stored, so later calls with this index skip the cipher work entirely.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static void loadEncryptedStrings() {
      try {
         byte count = 1;
         // Stored in a static field so the key derived here is tied to the class rather than to
         // one call.
         stringKey = 775650818497726007L;
         long key = stringKey ^ 0x52ee0df30d487004L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         byte index = 0;
         keyBytes[index] = (byte)((int)(key >>> 56));

         for(int shift = 1; shift < 8; ++shift) {
            keyBytes[shift] = (byte)((int)(key << shift * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // count is 1, so the loop body runs once with index 0 and only the case 0 branch fills
         // the table.
         int rounds = count;

         for(index = 0; index < rounds; ++index) {
            switch(index) {
            case 0:
               encryptedStrings[0] = StringDecoder06.unscramble("", (byte)103, 66);
               encryptedStrings[1] = StringDecoder9.unmask("", (byte)103, 70);
               encryptedStrings[2] = StringDecoder9.unmask("", (byte)103, 70);
               encryptedStrings[3] = PipelineHelper.decode("", (byte)103, 69);
               break;
            case 1:
               encryptedStrings[0] = StringDecoder12.decode("", (byte)103, 69);
               encryptedStrings[1] = StringDecoder10.unmask("", (byte)103, 70);
               encryptedStrings[2] = StringDecoder1.unscramble("", (byte)103, 66);
               encryptedStrings[3] = StringDecoderL.decipher("", (byte)103, 67);
               break;
            case 2:
               encryptedStrings[0] = StringDecoder8.decode("", (byte)103, 69);
            case 3:
            default:
               break;
            case 4:
               encryptedStrings[0] = ErrorMessages.decode("", (byte)103, 69);
            }
         }
      } catch (Throwable thrown) {
         // Passes any failure, checked or not, out of the static initializer unchanged by way of
         // rethrow.
         throw rethrow(thrown);
      }

   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up the static method named by the one byte array, converts it to the requested
         // call-site type, and wraps it in a MutableCallSite whose target later calls invoke
         // directly.
         return new MutableCallSite(lookup.findStatic(ConnectionFilterInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(PipelineHelper.decipher("", (byte)92, 67), ConnectionFilterInitializer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The error message carries the requested name and type so a failed link can be traced to
         // its call site.
         throw new RuntimeException(StringDecoder104.decode("", (byte)92, 69) + name + StringDecoder10.unscramble("", (byte)92, 66) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The generic cast is erased, so the Throwable is thrown as it is without being wrapped; the
      // RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }

   // Resolves an encrypted string through a lazily linked call site.
   private static String stringSite0(int index, long seed) {
      // Cell 0 holds this site's linkage; it is empty only until the first call, after which the
      // stored call site or stored error is reused.
      com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)(com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.cells.get(0));
      if (linked == null) {
         try {
            // Links by calling the bootstrap handle with a lookup, a name and the (int, long) to
            // String type, the same three arguments a JVM bootstrap call would receive.
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(0, com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A link failure is stored as well, so every later call throws the same LinkageError
            // instead of trying again.
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String signature, which is why the arguments
         // are passed as primitives and the result is cast to String.
         return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to the bootstrap method itself, shared by every stringSite method
      // so the reflective lookup happens at most once.
      com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionFilterInitializer.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError before caching, so
            // get() has one error type to throw.
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(1, (Object)null, (LinkageError)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the parameter list of bootstrap: lookup, name and requested type, returning
      // Object.
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static String stringSite1(int index, long seed) {
      // Same linking steps as stringSite0, but cached in cell 2 so each call site is linked and
      // holds its result on its own.
      com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(2, com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite2(int index, long seed) {
      // Uses cell 3; otherwise identical to the other string sites.
      com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(3, com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int index, long seed) {
      // Uses cell 4, the last of the five cells in CallSiteLinkage.
      com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(4, com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linking result, either a value or the error raised while producing it; cells has
    * one slot per lazily linked site (0, 2, 3, 4 for strings, 1 for the bootstrap handle).
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only stores into an empty cell, so if two threads link at the same time
         // the first result wins and both return that same stored object.
         cells.compareAndSet(cell, null, new com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage(value, error));
         return (com.prisarel.antibot.ConnectionFilterInitializer.CallSiteLinkage)(cells.get(cell));
      }

      Object get() {
         // A stored error is rethrown on every call, so a failed link fails the same way each
         // time.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The result must be a CallSite whose target type equals the requested type
            // (arguments[2]); otherwise a ClassCastException or WrongMethodTypeException is raised
            // and then wrapped.
            if (!(made instanceof java.lang.invoke.CallSite)) {
               throw new ClassCastException();
            } else if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through as they are; any other throwable becomes a BootstrapMethodError,
            // as the JVM does for failed bootstrap calls.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first; the result is
            // passed through an identity handle of the requested class, which checks its type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError already set as the cause is returned directly instead of being wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the default; each later instanceof test replaces it
            // with the error that matches the exception type.
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((Error)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same erased-cast throw as rethrow, used by the string sites so a Throwable from
         // invokeExact leaves without being wrapped.
         throw (T) thrown;
      }
   }
}
