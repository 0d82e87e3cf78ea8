/*
 * Sets up each new Netty channel for the anti-bot plugin. While the plugin is enabled, it asks the
 * plugin's injection context to inject into the channel. If that first attempt fails, it puts
 * BotFilterHandler at the head of the pipeline and retries once on the channel's event loop. A
 * second failure closes the channel, and a success removes the filter again. Log texts are Base64
 * ciphertexts that a decrypts with a DESKeySpec key and caches. Each message accessor reaches a
 * through a lazily linked call site kept in Linkage.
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

/**
 * Holds the owning plugin so each channel can check its disabled flag and reach its injection
 * context. The static index and key fields are the argument pairs passed to the string accessors.
 */
class AntiBotChannelInitializer extends ChannelInitializer<Channel> {
   private static long closeMessageSuffixKey;
   final AntiBotPlugin plugin;
   private static long closeMessagePrefixKey;
   /**
    * Cache of decrypted text, indexed like encryptedStrings; a slot stays null until a fills it.
    */
   private static String[] decryptedStrings;
   private static int closeMessageSuffixIndex;
   private static int encryptedCount;
   private static int exceptionArgCount;
   private static int exceptionMessageIndex;
   private static long seed;
   private static int decryptedCount;
   private static long exceptionMessageKey;
   private static int handlerIndex;
   private static int initErrorIndex;
   /**
    * Base64 ciphertexts stored once by loadEncryptedStrings during class initialization.
    */
   private static String[] encryptedStrings;
   private static long exceptionMessageMask;
   private static int closeMessageArgCount;
   private static int initErrorArgCount;
   private static long initErrorKey;
   private static int closeMessagePrefixIndex;
   /**
    * Length of the handler array handed to addFirst; initChannel sets only slot handlerIndex, to
    * BotFilterHandler.
    */
   private static int handlerCount = 2048 >>> 171 | 2048 << -171;

   static {
      handlerIndex = 0 >>> 243 | 0 << ~243 + 1;
      initErrorIndex = Integer.reverse(0);
      initErrorKey = Long.reverse(4174098076237525742L);
      initErrorArgCount = 0 >>> 36 | 0 << -36;
      exceptionMessageIndex = Integer.reverse(Integer.MIN_VALUE);
      exceptionMessageKey = Long.reverse(-7931577722134367506L);
      exceptionMessageMask = Long.reverse(-6341068275337658368L);
      exceptionArgCount = 0 >>> 247 | 0 << -247;
      closeMessagePrefixIndex = (524288 >>> 18 | 524288 << ~18 + 1) & ~0;
      closeMessagePrefixKey = Long.reverse(4174098076237525742L);
      closeMessageSuffixIndex = 1536 >>> 9 | 1536 << -9;
      closeMessageSuffixKey = Long.reverse(4174098076237525742L);
      closeMessageArgCount = Integer.reverse(0);
      decryptedCount = (32 >>> 131 | 32 << -131) & ~0;
      encryptedCount = (16384 >>> 44 | 16384 << -44) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Must run after both arrays are allocated, since it stores into encryptedStrings.
      loadEncryptedStrings();
   }

   // Looked up by this name from the call-site bootstrap; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants, and the eight bytes of the result form the
      // cipher key.
      long keyBits = key ^ 0x15L ^ 0xc410e030db2c2171L;
      // Decrypts at most once per index; later calls return the cached text.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory becomes an unchecked exception, so callers need not
            // handle provider errors.
            throw new RuntimeException(StringDecoderA.A("", (byte) 119, 65));
         }

         byte[] keyBytes = new byte[8];
         // Big-endian split: byte 0 takes bits 63..56, and each later byte shifts its own eight
         // bits to the top first, so 0x0102030405060708L yields bytes 01 through 08.
         keyBytes[0] = (byte) (int) (keyBits >>> 56);

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fixed eight-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded before decryption, and the plaintext is read as
         // UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   protected void initChannel(Channel channel) {
      try {
         // While the plugin is disabled the channel is left untouched: no injection attempt and no
         // filter.
         if (plugin.disabled) {
            return;
         }

         SocketAddress remoteAddress = channel.remoteAddress();
         // A channel with no remote address falls back to its parent's local address; a missing
         // parent throws, and the catch below logs it.
         SocketAddress address = remoteAddress == null ? channel.parent().localAddress() : remoteAddress;
         // An immediate successful injection needs nothing more; otherwise the filter guards the
         // channel until the retry.
         if (!plugin.injectionContext.inject(channel, address)) {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] handlers = new ChannelHandler[handlerCount];
            handlers[handlerIndex] = BotFilterHandler.INSTANCE;
            // addFirst puts the filter ahead of the existing handlers, so inbound traffic is
            // screened before the rest of the pipeline sees it.
            pipeline.addFirst(handlers);
            // Queued on the channel's event loop, so the retry runs on the channel's I/O thread
            // after the current task.
            channel.eventLoop().execute(() -> {
               if (!plugin.injectionContext.inject(channel, address)) {
                  // On a second failure, the channel is logged at debug level between the
                  // decrypted prefix and suffix, and then closed.
                  ErrorLogger.debug(
                     closeMessagePrefix(closeMessagePrefixIndex, closeMessagePrefixKey)
                        + channel
                        + closeMessageSuffix(closeMessageSuffixIndex, closeMessageSuffixKey),
                     new Object[closeMessageArgCount]
                  );
                  channel.close();
               } else {
                  // On success the temporary filter is removed by its class, leaving the injected
                  // handlers in place.
                  channel.pipeline().remove(BotFilterHandler.class);
               }
            });
         }
      } catch (Exception e) {
         // Any exception during setup is logged together with the channel instead of propagating
         // into Netty.
         ErrorLogger.error(initErrorMessage(initErrorIndex, initErrorKey) + channel, e,
            new Object[initErrorArgCount]);
      }
   }

   // Bootstrap for the string call sites: binds them to the decrypting method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Finds the static method by name and descriptor, adapts it to the requested type with
      // asType, and wraps it in a MutableCallSite. Lookup failures are rethrown with the site name
      // and type in the message.
      try {
         return new MutableCallSite(lookup.findStatic(AntiBotChannelInitializer.class,
            new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(DescriptorDecoder.C("", (byte) 105, 67),
               AntiBotChannelInitializer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(BootstrapErrorDecoder.F("", (byte) 105, 70) + name
            + BootstrapTypeDecoder.D("", (byte) 105, 68) + type.toString(), e);
      }
   }

   /**
    * Called once from the static initializer. Any throwable, checked or not, escapes unchanged
    * through rethrow, which fails class initialization.
    */
   private static void loadEncryptedStrings() {
      try {
         seed = 8597059168173995913L;
         long key = seed ^ 0xc410e030db2c2171L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // Fills the four encryptedStrings slots from static decoder helpers; decryption
                  // happens later, one index at a time, in a.
                  encryptedStrings[0] = StringDecoderF.F("", (byte) 72, 70);
                  encryptedStrings[1] = ByteStringDecoder2.F("", (byte) 72, 70);
                  encryptedStrings[2] = StringDecoder42.A("", (byte) 72, 65);
                  encryptedStrings[3] = CipherErrorDecoder.D("", (byte) 72, 68);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder06.E("", (byte) 72, 69);
                  encryptedStrings[1] = ErrorMessageDecoder.A("", (byte) 72, 65);
                  encryptedStrings[2] = ByteStringDecoder.B("", (byte) 72, 66);
                  encryptedStrings[3] = StringDecoderA2.A("", (byte) 72, 65);
                  break;
               case 2:
                  encryptedStrings[0] = ErrorMessageDecoder.B("", (byte) 72, 66);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderA.A("", (byte) 72, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
      // Closes the connection before logging, so the channel is dropped even if building the
      // message throws.
      context.close();
      // Here the key is the XOR of two static fields; the other accessors pass a single field
      // unchanged.
      ErrorLogger.error(exceptionMessage(exceptionMessageIndex, exceptionMessageKey ^ exceptionMessageMask), cause,
         new Object[exceptionArgCount]);
   }

   AntiBotChannelInitializer(AntiBotPlugin plugin) {
      this.plugin = plugin;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Owns Linkage cell 0. The first call bootstraps a call site and stores it; later calls reuse
    * that site or rethrow the stored linkage error.
    */
   private static String closeMessagePrefix(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly the (int, long)String shape, which stringType supplies and
         // Linkage.site verifies.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap. Reflective failures become LinkageErrors so they are
    * cached and rethrown like other linkage errors.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
               MethodHandles.lookup().findStatic(AntiBotChannelInitializer.class, "", bootstrapType()),
               null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match bootstrap's signature, (Lookup, String, MethodType)Object, or findStatic fails.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as closeMessagePrefix, using cell 2.
    */
   private static String closeMessageSuffix(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern as closeMessagePrefix, using cell 3.
    */
   private static String initErrorMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern as closeMessagePrefix, using cell 4.
    */
   private static String exceptionMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use.
   private static final class Linkage {
      /**
       * Cell 0 holds the prefix site, 1 the bootstrap handle, 2 the suffix site, 3 the init-error
       * site and 4 the exception-message site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first result stored in a cell. A thread that loses the
         // race returns the winner's entry, so every caller sees the same site or the same error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // The stored error is rethrown on each use, so a failed link is reported again rather
            // than retried.
            throw error;
         }
         return value;
      }

      /**
       * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
       * requested type. Errors pass through unchanged; other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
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
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the exception type picks the subtype,
       * e.g. NoSuchMethodException becomes NoSuchMethodError with the same message.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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
         // The cause is the original exception's cause if it has one, otherwise the exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
